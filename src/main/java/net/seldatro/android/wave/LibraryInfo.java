package net.seldatro.android.wave;

/**
 * ライブラリ情報。
 */
class LibraryInfo {

    /**
     * ログ出力タグ
     */
    public static final String tag = LibraryInfo.class.getPackage()
            .getName().replace("net.seldatro.android.media", "ImoMediaLib");
}
