package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.settings.SettingsScreen;

/**
 * Each call yields a new SettingsView through the given module.
 */
public final class SettingsViewProvider implements a {
  public static SettingsScreen provideView(SettingsModule instance) {
    SettingsScreen view = instance.provideView();
    b.c(view);
    return view;
  }
}
