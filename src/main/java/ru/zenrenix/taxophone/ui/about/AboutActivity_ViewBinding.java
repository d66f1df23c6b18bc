package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.b.a;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AboutActivity_ViewBinding implements Unbinder {

    public AboutActivity_ViewBinding(AboutActivity target, View source) {
        target.topBarView = a.c(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = a.c(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }
}
