package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Drives the app as Android does under Robolectric: starts it from its launcher activity and follows each
 * activity that the app starts, letting the main looper and the background work run in between.
 */
public final class AppDriver {

    private ActivityController<? extends Activity> current;

    /** Starts the launcher activity, as the launcher does. */
    public Activity launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                InitialActivity.class);
    }

    /** Starts the given activity with the intent and makes it visible. */
    public <T extends Activity> T open(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller;
        idle();
        return controller.get();
    }

    public Activity current() {
        return current == null ? null : current.get();
    }

    /** Lets the main looper run for about the given time, while the app's background threads work. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Runs until the condition holds or the time is up; returns whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /**
     * Follows the activities the app starts, one after another, until none is started within the time given
     * for each; returns the activity reached.
     */
    public Activity follow(long timeoutMillis) {
        while (true) {
            Activity activity = current();
            Intent next = waitForStartedActivity(activity, timeoutMillis);
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                open(next, type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Intent waitForStartedActivity(Activity activity, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                return next;
            }
            sleep(20);
        }
        return null;
    }

    /** The dialog the user sees on top of the current activity, if any. */
    public Dialog dialog() {
        Activity activity = current();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog();
                }
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The texts the user sees: the activity's visible text views, then those of a dialog on top. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity activity = current();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** What the user sees, as text: the activity and its visible texts. */
    public String screen() {
        Activity activity = current();
        StringBuilder out = new StringBuilder("Screen: ")
                .append(activity == null ? "none" : activity.getClass().getSimpleName());
        if (dialog() != null) {
            out.append(" (with a dialog)");
        }
        for (String text : visibleTexts()) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time for the background threads, moving the main looper's clock along with it. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
