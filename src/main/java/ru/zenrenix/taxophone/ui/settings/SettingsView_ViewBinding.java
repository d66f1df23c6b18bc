/*
 * Binds SettingsView's seven row fields when ButterKnife.bind is called on the view, and nulls
 * them all on unbind. Each lookup searches the given view, which for SettingsView is the view
 * itself, so the inflated layout must already have been added. A missing id or a wrong type throws
 * IllegalStateException naming the field.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

public final class SettingsView_ViewBinding implements Unbinder {
    private SettingsView target;

    public SettingsView_ViewBinding(SettingsView settingsView, View view) {
        this.target = settingsView;
        settingsView.changeCityView = (LinkToOtherViewView) Utils.findRequiredViewAsType(view, R.id.layout_settings_change_city, "field 'changeCityView'", LinkToOtherViewView.class);
        // The clickable rows are looked up without a type check, since their fields are plain
        // View.
        settingsView.changeCityClickable = Utils.findRequiredView(view, R.id.layout_settings_change_city_clickable, "field 'changeCityClickable'");
        settingsView.changeLanguageView = (LinkToOtherViewView) Utils.findRequiredViewAsType(view, R.id.layout_settings_change_language, "field 'changeLanguageView'", LinkToOtherViewView.class);
        settingsView.changeLanguageClickable = Utils.findRequiredView(view, R.id.layout_settings_change_language_clickable, "field 'changeLanguageClickable'");
        settingsView.navigationItem = (TaxophoneCheckbox) Utils.findRequiredViewAsType(view, R.id.layout_settings_geo_location, "field 'navigationItem'", TaxophoneCheckbox.class);
        settingsView.pushInfoItem = (TaxophoneCheckbox) Utils.findRequiredViewAsType(view, R.id.layout_settings_push_info, "field 'pushInfoItem'", TaxophoneCheckbox.class);
        settingsView.mailInfoItem = (TaxophoneCheckbox) Utils.findRequiredViewAsType(view, R.id.layout_settings_mail_info, "field 'mailInfoItem'", TaxophoneCheckbox.class);
    }

    @Override
    public void unbind() {
        SettingsView target = this.target;
        // Unbinding twice throws, because the first call clears target; after unbind the
        // SettingsView row getters throw again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.changeCityView = null;
        target.changeCityClickable = null;
        target.changeLanguageView = null;
        target.changeLanguageClickable = null;
        target.navigationItem = null;
        target.pushInfoItem = null;
        target.mailInfoItem = null;
    }
}
