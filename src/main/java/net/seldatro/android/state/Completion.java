package net.seldatro.android.state;

/**
 * 完了かどうかを示すインターフェースです。
 */
public interface Completion {
	/**
	 * 完了かどうかを調べます。
	 * @return 完了の場合は true、それ以外の場合は false
	 */
	@SuppressWarnings("unused")
	boolean isDone();
}
