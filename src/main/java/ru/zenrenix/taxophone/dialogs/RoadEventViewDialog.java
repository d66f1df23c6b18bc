/*
 * Builds a read-only alert from the event set by setRoadEvent, with its type as the title. The
 * message is made of its comment and, when both times are known, a valid-time line. Every field is
 * optional: a null event gives the default title and an empty message.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.core.roadevents.models.RoadEvent;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

/**
 * A road event from the map: what it is, the reporter's comment and the time it is valid.
 */
public class RoadEventViewDialog extends BaseDialog {
    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    public void showDialog(FragmentManager manager, String tag, DialogActivity activity) {
        showSafely(manager, tag, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder();
        if (roadEvent != null && !TextUtils.isEmpty(roadEvent.getComment())) {
            message.append(roadEvent.getComment());
        }
        // The time line needs both ends; with only a start or only an end, it is left out.
        Date start = roadEvent != null ? roadEvent.getStartTime() : null;
        Date end = roadEvent != null ? roadEvent.getEndTime() : null;
        if (start != null && end != null) {
            // The pattern gives two-digit day and month, then 24-hour hours and minutes, with no
            // year, in the locale from LocaleProvider.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", LocaleProvider.getInstance().getLocale());
            // The line break goes in only when a comment came first, so the text never starts with
            // an empty line.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(getString(R.string.dialog_road_event_valid_time, format.format(start), format.format(end)));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(roadEvent != null && !TextUtils.isEmpty(roadEvent.getType())
                        ? roadEvent.getType() : getString(R.string.dialog_road_event_title))
                .setMessage(message.toString())
                .setPositiveButton(R.string.app_ok, null);
        return builder.create();
    }
}
