/*
 * Implements double-press-to-exit. The first back press shows a toast, and a second press within
 * two seconds finishes this activity and those below it with the same affinity. A background timer
 * started on each press zeroes the counter after two seconds. When the count is 2, onDestroy runs
 * exitCallback and then ends the process.
 */
package ru.zenrenix.taxophone.view.activities;

import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;

/**
 * Активити на которой происходит подтверждение выхода пользователя из приложения
 */

public class ExitConfirmActivity extends AppRestartActivity {

    private int backPressCount;
    private Toast exitToast;
    private Disposable exitTimer;
    /**
     * Subclasses may set this; it runs only when the activity is destroyed after the second back
     * press.
     */
    protected Runnable exitCallback;

    private void resetBackPressCount() throws Exception {
        backPressCount = 0;
    }

    private void showExitToast() {
        exitToast = Toast.makeText(this, R.string.exit_toast_msg, Toast.LENGTH_SHORT);
        exitToast.show();
    }

    private void startExitTimer() {
        exitTimer = Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::resetBackPressCount, Logger.getInstance()::logException);
    }

    @Override
    public void onBackPressed() {
        startExitTimer();
        backPressCount++;

        // Example: a press at 0 s shows the toast and a press at 1 s makes the count 2 and exits;
        // a press at 3 s instead finds the count reset to 0 and shows the toast again.
        if (backPressCount == 2) {
            exitToast.cancel();
            finishAffinity();
        } else if (backPressCount < 2) {
            showExitToast();
        }
    }

    @Override
    protected void onDestroy() {
        if (exitTimer != null) {
            if (!exitTimer.isDisposed()) {
                exitTimer.dispose();
            }
        }
        if (backPressCount == 2 && exitCallback != null) {
            exitCallback.run();
        }
        exitCallback = null;
        super.onDestroy();
        if (backPressCount == 2) {
            Runtime.getRuntime().exit(0);
        }
    }
}
