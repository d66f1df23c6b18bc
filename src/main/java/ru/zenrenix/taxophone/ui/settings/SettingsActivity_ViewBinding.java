package ru.zenrenix.taxophone.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.b.a;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class SettingsActivity_ViewBinding implements Unbinder {
    public SettingsActivity_ViewBinding(SettingsActivity settingsActivity, View view) {
        settingsActivity.topBarView = (TopBarView) a.c(view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        settingsActivity.container = (ViewGroup) a.c(view, R.id.content_container, "field 'container'", ViewGroup.class);
    }
}
