package ru.zenrenix.taxophone.view.activities.base;

/**
 * PermissionsActivity + возможность узнать является ли активити активным
 */
public class ResumableActivity extends PermissionsActivity {

    private boolean resumed;

    /**
     * False until the first onResume; true from onResume until onPause. Not named isResumed: the
     * hidden Activity.isResumed() is final in the android-all jar the build compiles against.
     */
    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
    }
}
