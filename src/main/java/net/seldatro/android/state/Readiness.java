package net.seldatro.android.state;

/**
 * 処理可能かどうかを示すインターフェースです。
 */
public interface Readiness {
	/**
	 * 処理可能かどうかを調べます。
	 * @return 処理可能な場合は true、それ以外の場合は false
	 */
	@SuppressWarnings("unused")
	boolean isReady();
}
