/*
 * Declares the one call that fills a SettingsActivity's dependencies.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

public interface SettingsMembersInjector {
  void inject(SettingsActivity activity);
}
