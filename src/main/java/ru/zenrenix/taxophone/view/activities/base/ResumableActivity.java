package ru.zenrenix.taxophone.view.activities.base;

/**
 * StatefulActivity + возможность узнать является ли активити активным
 */
public class ResumableActivity extends StatefulActivity {

    private boolean resumed;

    /**
     * False until the first onResume; true from onResume until onPause.
     */
    public boolean isResumed() {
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
