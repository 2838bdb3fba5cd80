/*
 * Reads and writes a TimePicker's hour and minute through getHour/setHour-style methods from API
 * 23, and through the older getCurrentHour/setCurrentHour-style methods below that.
 */
package net.seldatro.android.util;

import android.os.Build;
import android.widget.TimePicker;

public class TimePickerCompat {

  public static int getHourCompat(TimePicker picker) {
    int hour;
    if (Build.VERSION.SDK_INT < 23) {
      // The older getters return an Integer, which is unboxed into the int here.
      hour = picker.getCurrentHour();
    } else {
      hour = picker.getHour();
    }
    return hour;
  }

  public static void setHourMinute(TimePicker picker, int hour, int minute) {
    if (Build.VERSION.SDK_INT < 23) {
      picker.setCurrentHour(hour);
      picker.setCurrentMinute(minute);
    } else {
      picker.setHour(hour);
      picker.setMinute(minute);
    }
  }

  public static int getMinuteCompat(TimePicker picker) {
    int minute;
    if (Build.VERSION.SDK_INT < 23) {
      minute = picker.getCurrentMinute();
    } else {
      minute = picker.getMinute();
    }
    return minute;
  }
}
