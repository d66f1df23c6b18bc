package ru.zenrenix.taxophone.mvp.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity of an MVP screen: the injected view is placed into the layout's content container.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Replaces whatever the container holds with the given view.
     */
    protected void setContainerContent(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.removeAllViews();
        container.addView(view);
    }
}
