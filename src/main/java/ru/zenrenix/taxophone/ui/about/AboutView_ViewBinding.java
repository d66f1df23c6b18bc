/*
 * Links AboutView's seven bound fields to views found under the given source and nulls them on
 * unbind, after which a second unbind throws IllegalStateException.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class AboutView_ViewBinding implements Unbinder {

    private AboutView target;


    public AboutView_ViewBinding(AboutView target, View source) {

    
    // The target is saved first so unbind can later reach the same instance.
    this.target = target;
        target.privacyTextView = Utils.findRequiredViewAsType(source, R.id.about_view_privacy
                , "field 'privacyTextView'",
                TextView.class);
        target.userDataTextView = Utils.findRequiredViewAsType(source, R.id.about_view_user_data_change
                , "field 'userDataTextView'", TextView.class);
        target.demoTextView = Utils.findRequiredViewAsType(source, R.id.about_view_demo
                , "field 'demoTextView'",
                TextView.class);
        // Dividers are fetched as plain View, so only their presence is checked, not their type;
        // the text rows must also be TextView.
        target.demoTextViewDivider = Utils.findRequiredView(source, R.id.about_view_demo_divider
                , "field 'demoTextViewDivider'");
        target.yandexMapTermsView = Utils.findRequiredViewAsType(source, R.id.about_view_map_terms
                , "field 'yandexMapTermsView'", TextView.class);
        target.yandexMapTermsDivider = Utils.findRequiredView(source, R.id.about_view_map_terms_divider
                , "field 'yandexMapTermsDivider'");
        target.versionTextView = Utils.findRequiredViewAsType(source, R.id.about_view_version
                , "field 'versionTextView'",
                TextView.class);
    }


    @Override

    public void unbind() {

    
    AboutView target = this.target;

    
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    
    // Cleared before the fields so any later unbind takes the throwing branch above.
    this.target = null;


    
    target.privacyTextView = null;

    
    target.userDataTextView = null;

    
    target.demoTextView = null;

    
    target.demoTextViewDivider = null;

    
    target.yandexMapTermsView = null;

    
    target.yandexMapTermsDivider = null;

    
    // After this the getters on AboutView return null until something binds or sets the views
    // again.
    target.versionTextView = null;

    }
}
