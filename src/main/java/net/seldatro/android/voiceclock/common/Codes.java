package net.seldatro.android.voiceclock.common;

/**
 * 各種コードを集めたクラスです。
 */
public class Codes {

    /**
     * リクエストコードです。
     */
    public static int REQUEST_CODE = 3;

}
