package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.ViewSwapLayout;

public class FragmentNavigationActivity extends KeyboardActivity {
    /**
     * Only the back-stack branch falls back to the alternative when the state is already saved.
     * The other branch lets the exception propagate.
     */
    protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        transaction.replace(containerId, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(null);
            if (getSupportFragmentManager().isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
            getSupportFragmentManager().executePendingTransactions();
        } else {
            transaction.commitNow();
        }
    }

    /**
     * Adds the view on top of the container's children. A view still attached to another parent
     * is detached from it first.
     */
    protected void addToContainer(int containerId, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup) findViewById(containerId)).addView(view);
        if (view instanceof ViewSwapLayout) {
            ((ViewSwapLayout) view).refreshScreen();
        }
    }

    /**
     * Makes the view the container's only child: the base screen of the container.
     */
    protected void setScreen(int containerId, View view) {
        ((ViewGroup) findViewById(containerId)).removeAllViews();
        addToContainer(containerId, view);
    }

    /**
     * Hides the screens already in the container and shows the view over them. The hidden ones
     * come back through setScreen and restoreScreen.
     */
    protected void pushScreen(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }
        addToContainer(containerId, view);
    }

    /**
     * Shows again a screen that pushScreen hid.
     */
    protected void restoreScreen(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
