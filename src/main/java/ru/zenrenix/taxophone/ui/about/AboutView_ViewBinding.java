package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.a;

import ru.zenrenix.taxophone.R;

public final class AboutView_ViewBinding implements Unbinder {

    public AboutView_ViewBinding(AboutView target, View source) {
        target.privacyTextView = a.c(source, R.id.about_view_privacy
                , "field 'privacyTextView'",
                TextView.class);
        target.userDataTextView = a.c(source, R.id.about_view_user_data_change
                , "field 'userDataTextView'", TextView.class);
        target.demoTextView = a.c(source, R.id.about_view_demo
                , "field 'demoTextView'",
                TextView.class);
        target.demoTextViewDivider = a.b(source, R.id.about_view_demo_divider
                , "field 'demoTextViewDivider'");
        target.yandexMapTermsView = a.c(source, R.id.about_view_map_terms
                , "field 'yandexMapTermsView'", TextView.class);
        target.yandexMapTermsDivider = a.b(source, R.id.about_view_map_terms_divider
                , "field 'yandexMapTermsDivider'");
        target.versionTextView = a.c(source, R.id.about_view_version
                , "field 'versionTextView'",
                TextView.class);
    }
}
