/*
 * Shows a TimePicker set up from the hour, minute and is24HourView arguments and reports the
 * chosen time. One listener handles both buttons, and its result reads hour and minute back from
 * the dialog's picker through TimePickerCompat at click time. TimePickerBuilder stores these
 * values and sets a default Cancel label for the negative button; hour and minute default to 0 and
 * are passed on as given.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TimePicker;

import net.seldatro.android.util.TimePickerCompat;

/**
 * タイトルの下で時刻を選ぶダイアログです。選ばれた時刻を "hour" と "minute" で返します。
 */
public class TimePickerDialog extends ConfirmDialog {

    private TimePicker picker;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        picker = new TimePicker(getActivity());
        // IDがあるので、画面の再生成では選ばれていた時刻に戻る
        picker.setId(R.id.time_picker);
        picker.setIs24HourView(extra.getBoolean("is24HourView"));
        TimePickerCompat.setHourMinute(picker, extra.getInt("hour"), extra.getInt("minute"));

        // One listener for both buttons; the negative button gives RESULT_CANCELED but still
        // carries the picker's time.
        final TimePickerListener listener = new TimePickerListener(this, invoker);
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setView(picker)
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(extra.getString("negativeButtonTitle"), listener)
                .create();
    }

    private static class TimePickerListener extends ConfirmListener {
        private TimePickerListener(final TimePickerDialog owner, final DialogOwner invoker) {
            super(owner, invoker);
        }

        @Override
        protected Intent createResultData() {
            // The picker is read from the owner dialog, so the time comes from the picker on
            // screen when the button is pressed.
            final TimePicker picker = ((TimePickerDialog) owner).picker;
            final Intent data = super.createResultData();
            data.putExtra("hour", TimePickerCompat.getHourCompat(picker));
            data.putExtra("minute", TimePickerCompat.getMinuteCompat(picker));
            return data;
        }
    }

    public static class TimePickerBuilder extends ConfirmBuilder {
        private int hour;
        private int minute;
        private boolean is24HourView;

        public TimePickerBuilder(final Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
            // Default Cancel label, which setNegativeText can replace.
            setNegativeText(getContext().getString(android.R.string.cancel));
        }

        @Override
        public TimePickerBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        public TimePickerBuilder setTime(final int hour, final int minute) {
            // Values are stored as given; the builder does no range check.
            this.hour = hour;
            this.minute = minute;
            return this;
        }

        public TimePickerBuilder setIs24HourView(final boolean is24HourView) {
            // Defaults to false, so the picker uses 12-hour mode unless this is set.
            this.is24HourView = is24HourView;
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new TimePickerDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putInt("hour", hour);
            bundle.putInt("minute", minute);
            bundle.putBoolean("is24HourView", is24HourView);
            return bundle;
        }
    }
}
