/*
 * Builds a vertical layout holding a DatePicker and a 24-hour TimePicker, both filled from a
 * private copy of the calendar. The time picker is added only when showTime is set. On OK the
 * picked fields are merged into a fresh clone, and its Date goes to the listener. The setters need
 * to run before onCreateDialog, since the pickers read the fields only there.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;

/**
 * Picks a date and, unless turned off, a time of day, starting from the given calendar. The time
 * can be changed only once the caller's time data has loaded. OK hands the chosen moment to the
 * listener.
 */
public class DateTimePickerDialog extends BaseDialog {
    @StringRes
    private int title;
    /**
     * Defaults to the current moment when no calendar is supplied.
     */
    private Calendar calendar = Calendar.getInstance();
    private boolean showTime = true;
    private boolean timeLoaded = true;
    private Listener listener;

    public void setTitle(@StringRes int title) {
        this.title = title;
    }

    public void setDate(Calendar date) {
        setCalendar(date);
    }

    public void setCalendar(Calendar calendar) {
        if (calendar != null) {
            // Cloning keeps later edits by the caller out of this dialog; null keeps the current
            // value.
            this.calendar = (Calendar) calendar.clone();
        }
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setTimeLoaded(boolean timeLoaded) {
        this.timeLoaded = timeLoaded;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        DatePicker datePicker = new DatePicker(requireActivity());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        layout.addView(datePicker);

        TimePicker timePicker = new TimePicker(requireActivity());
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // Always built but added and read only when showTime is set; while timeLoaded is false the
        // user cannot change the starting hour and minute.
        timePicker.setEnabled(timeLoaded);
        if (showTime) {
            layout.addView(timePicker);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // 0 marks an unset title, since a valid string resource id is not 0.
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setView(layout)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    // The clone keeps the stored seconds, milliseconds and time zone. With
                    // showTime off the hour and minute stay as stored: a calendar at 14:30 plus a
                    // picked 5 March gives 5 March 14:30.
                    Calendar chosen = (Calendar) calendar.clone();
                    chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    if (showTime) {
                        chosen.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        chosen.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    }
                    if (listener != null) {
                        listener.onDateTimeSet(chosen.getTime());
                    }
                })
                .setNegativeButton(R.string.app_cancel, null);
        return builder.create();
    }

    public interface Listener {
        void onDateTimeSet(Date date);
    }
}
