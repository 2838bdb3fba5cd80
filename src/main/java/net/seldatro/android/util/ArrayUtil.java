/*
 * Counts the true entries of a boolean array; for example, {true, false, true} gives 2 and an
 * empty array gives 0.
 */
package net.seldatro.android.util;

/**
 * 配列を扱うクラスです。
 */
public class ArrayUtil {
    /**
     * true である要素の数を返します。
     *
     * @param values 配列
     * @return true である要素の数
     */
    public static int countTrue(final boolean[] values) {
        int count = 0;
        for (final boolean value : values) {
            if (value) {
                count++;
            }
        }
        return count;
    }
}
