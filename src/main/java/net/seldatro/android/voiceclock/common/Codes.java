package net.seldatro.android.voiceclock.common;

/**
 * 各種コードを集めたクラスです。
 */
public class Codes {

    /**
     * リクエストコードです。
     */
    public static int REQUEST_CODE = 3;

    /**
     * 時報の抑止時間帯の数です。
     */
    public static final int SUPPRESSION_COUNT = 3;

}
