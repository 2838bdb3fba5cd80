/*
 * Copies a list of Integer into a new int array of the same length and order.
 */
package net.seldatro.android.util;

import java.util.List;

/**
 * 整数のリストを扱うクラスです。
 */
public class IntegerLists {
    /**
     * 整数のリストを同じ順の int 配列に変換します。
     *
     * @param list 整数のリスト
     * @return int 配列
     */
    public static int[] toIntArray(final List<Integer> list) {
        final int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Auto-unboxing throws NullPointerException on a null element.
            result[i] = list.get(i);
        }
        return result;
    }
}
