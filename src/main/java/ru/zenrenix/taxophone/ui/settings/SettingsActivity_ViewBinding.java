/*
 * Binds SettingsActivity's top bar and content container by id when ButterKnife.bind is called on
 * the activity, and clears both fields on unbind. findRequiredViewAsType throws
 * IllegalStateException if either view is missing or has the wrong type.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    public SettingsActivity_ViewBinding(SettingsActivity settingsActivity, View view) {
        this.target = settingsActivity;
        settingsActivity.topBarView = (TopBarView) Utils.findRequiredViewAsType(view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        settingsActivity.container = (ViewGroup) Utils.findRequiredViewAsType(view, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBarView = null;
        target.container = null;
    }
}
