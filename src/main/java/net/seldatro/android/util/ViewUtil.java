/*
 * Shows a view, or hides it with GONE so it also gives up its layout space.
 */
package net.seldatro.android.util;

import android.view.View;

public class ViewUtil {
  public static void setVisible(View view, boolean visible) {
    if (visible) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

}
