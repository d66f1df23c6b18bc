/*
 * Shows a text field for a comment and, on OK, sends a road event at the stored map point with the
 * trimmed comment through SpecialTransportSettings. The request runs on the io scheduler and its
 * result comes back on the main thread. There a toast reports success or failure, and success also
 * reaches the listener. The point must be set before OK is pressed, or nothing is sent.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.roadevents.SpecialTransportSettings;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.view.order_edit_state.MapPoint;

/**
 * Reports a road event at the point the client pressed on the map, with a comment. The listener
 * learns when the event is saved.
 */
public class RoadEventCreationDialog extends BaseDialog {
    private MapPoint point;
    private RoadEventCreationListener listener;

    public void setPoint(MapPoint point) {
        this.point = point;
    }

    public void setListener(RoadEventCreationListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentManager manager, String tag, DialogActivity activity) {
        showSafely(manager, tag, activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is built in code, and its text is read only when OK is pressed.
        EditText commentInput = new EditText(requireActivity());
        commentInput.setHint(R.string.dialog_road_event_comment_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The comment is trimmed, so input made only of spaces becomes an empty string, which is
        // still sent.
        builder.setTitle(R.string.dialog_road_event_creation_title)
                .setView(commentInput)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> createEvent(commentInput.getText().toString().trim()))
                .setNegativeButton(R.string.app_cancel, null);
        return builder.create();
    }

    private void createEvent(String comment) {
        // With no point there is no request and no toast; the dialog just closes.
        if (point == null) {
            return;
        }
        // Context and listener are captured now, while the fragment is attached. The callbacks run
        // after the dialog has closed, when requireContext could throw.
        Context context = requireContext().getApplicationContext();
        RoadEventCreationListener creationListener = listener;
        SpecialTransportSettings.getInstance()
                .createRoadEvent(point.getLatitude(), point.getLongitude(), comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Toast.makeText(context, R.string.dialog_road_event_created, Toast.LENGTH_SHORT).show();
                    if (creationListener != null) {
                        creationListener.onRoadEventCreated();
                    }
                }, throwable -> {
                    // Errors are logged and shown as a toast. The listener hears only about
                    // success.
                    Logger.getInstance().logException(throwable);
                    Toast.makeText(context, R.string.dialog_road_event_create_error, Toast.LENGTH_SHORT).show();
                });
    }

    public interface RoadEventCreationListener {
        /**
         * The event is saved; the map shows it after the next load of road events.
         */
        default void onRoadEventCreated() {
        }
    }
}
