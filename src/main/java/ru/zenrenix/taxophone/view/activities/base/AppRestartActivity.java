/*
 * Restarts the app by starting a fresh task from the package's launch intent and then ending the
 * process.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;

public class AppRestartActivity extends NetworkAwareActivity {
    protected void restartApp() {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
                // The process ends right after the restart task is requested. Nothing happens when
                // the package manager or launch intent is null.
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
