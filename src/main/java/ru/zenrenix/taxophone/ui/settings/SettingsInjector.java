/*
 * Static setters through which injection stores the presenter and screen in SettingsActivity's
 * fields, which its getters reject until they are set.
 */
package ru.zenrenix.taxophone.ui.settings;

public final class SettingsInjector {
    public static void injectPresenter(SettingsActivity settingsActivity, SettingsPresenter settingsPresenter) {
        settingsActivity.presenter = settingsPresenter;
    }

    public static void injectView(SettingsActivity settingsActivity, SettingsScreen settingsScreen) {
        settingsActivity.view = settingsScreen;
    }
}
