package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.b.a;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

public final class SettingsView_ViewBinding implements Unbinder {
    public SettingsView_ViewBinding(SettingsView settingsView, View view) {
        settingsView.changeCityView = (LinkToOtherViewView) a.c(view, R.id.layout_settings_change_city, "field 'changeCityView'", LinkToOtherViewView.class);
        settingsView.changeCityClickable = a.b(view, R.id.layout_settings_change_city_clickable, "field 'changeCityClickable'");
        settingsView.changeLanguageView = (LinkToOtherViewView) a.c(view, R.id.layout_settings_change_language, "field 'changeLanguageView'", LinkToOtherViewView.class);
        settingsView.changeLanguageClickable = a.b(view, R.id.layout_settings_change_language_clickable, "field 'changeLanguageClickable'");
        // navigationItem is the row with id layout_settings_geo_location.
        settingsView.navigationItem = (TaxophoneCheckbox) a.c(view, R.id.layout_settings_geo_location, "field 'navigationItem'", TaxophoneCheckbox.class);
        settingsView.pushInfoItem = (TaxophoneCheckbox) a.c(view, R.id.layout_settings_push_info, "field 'pushInfoItem'", TaxophoneCheckbox.class);
        settingsView.mailInfoItem = (TaxophoneCheckbox) a.c(view, R.id.layout_settings_mail_info, "field 'mailInfoItem'", TaxophoneCheckbox.class);
    }
}
