package ru.zenrenix.taxophone.ui.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.DialogActivity;

/**
 * Base of the app's dialogs. Keeps a shown flag that follows the dialog's window, and can hand the
 * dialog to a DialogActivity that shows it once the activity is resumed.
 */
public abstract class BaseDialog extends DialogFragment {
    protected boolean shown;

    public boolean isShowing() {
        return shown;
    }

    public void setShowing(boolean showing) {
        this.shown = showing;
    }

    /**
     * Shows the dialog now while the activity is resumed; otherwise it is queued on the activity
     * and added in its next onResume.
     */
    public void show(FragmentManager manager, String tag, DialogActivity activity) {
        if (activity.isActivityResumed() && !manager.isStateSaved()) {
            show(manager, tag);
        } else {
            activity.addPendingFragment(this);
        }
    }

    /**
     * Like show, but does nothing while this dialog is already added or showing.
     */
    public void showSafely(FragmentManager manager, String tag, DialogActivity activity) {
        if (!isAdded() && !shown) {
            show(manager, tag, activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        shown = true;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        shown = false;
    }
}
