/*
 * Contract for setting an AboutActivity's fields; DaggerAboutComponent implements it.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public interface AboutActivityInjector {
    void inject(AboutActivity aboutActivity);
}
