/*
 * Calls PowerManager.isScreenOn by reflection, so callers can ask for the screen state without
 * linking to that method directly. isSupported looks the method up once and caches it in a static
 * field. If the lookup fails, it records the failure in a flag, so later calls return false
 * without retrying. isScreenOn relies on that cache and turns every failure into an unchecked
 * exception.
 */
package net.seldatro.android.util;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@link PowerManager#isScreenOn()}が存在するAPIレベルとそれ以外のAPIレベルの互換性を提供するためのクラスです。<br/>
 *
 */
public class ScreenOnReflection {
	/**
	 * {@link PowerManager#isScreenOn()}が存在するAPIレベルか否かを判断します。<br/>
	 * 判断のさいに一度{@link PowerManager#isScreenOn()}の取得に失敗すると
	 * 次回以降は{@link PowerManager#isScreenOn()}の存在は否定されます。
	 *
	 * @return {@link #isScreenOn(Context)}がサポートされている場合、true
	 */
	public static boolean isSupported() {
		if (reflectionSupported) {
			// 以前の実行で失敗していない場合
			if (isScreenOnMethod == null) {
				// 未取得の場合のみ取得を試みる
				try {
					// getMethod finds only public methods, so a missing method lands in the catch
					// and disables support for the rest of the process.
					isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
				} catch (Exception e) {
					reflectionSupported = false;
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * {@link PowerManager#isScreenOn()}を使用して画面がONか否かを取得します。<br/>
	 * {@link #isSupported()}により{@link PowerManager#isScreenOn()}が存在しないと判断された場合、
	 * {@link UnsupportedOperationException}がスローされるのでご注意ください。
	 *
	 * @param context コンテキスト
	 * @return 画面がONの場合、true
	 */
	public static boolean isScreenOn(final Context context) {
		// isSupported also performs the lookup, so isScreenOn works without a prior isSupported
		// call.
		if (!isSupported()) {
			throw new UnsupportedOperationException();
		}
		try {
			final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager == null) {
				throw new RuntimeException("Context#getSystemService returned null.");
			}
			final Boolean result = (Boolean) isScreenOnMethod.invoke(powerManager);
			if (result == null) {
				throw new RuntimeException("PowerManager#isScreenOn returned null.");
			}
			return result.booleanValue();
		} catch (IllegalAccessException e) {
			// PowerManager#isScreenOnがpublicで定義されているので発生源がない
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// PowerManager#isScreenOnが例外をスローする可能性は無いはず
			final Throwable cause = e.getCause();
			// An unchecked cause is rethrown unwrapped, so callers see its original type; a
			// checked cause is wrapped in a RuntimeException.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			// 予期せぬ例外
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@link PowerManager#isScreenOn()}の取得に一度も失敗していない場合、trueです。
	 */
	private static boolean reflectionSupported = true;

	/**
	 * {@link PowerManager#isScreenOn()}の{@link Method}インスタンスです。<br/>
	 * 再度使用する可能性があるのでキャッシュします。
	 */
	private static Method isScreenOnMethod = null;
}
