package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.settings.SettingsPresenter;

/**
 * Each call yields a new SettingsPresenter2 through the given module.
 */
public final class SettingsPresenterProvider implements a {
  public static SettingsPresenter providePresenter(SettingsModule instance) {
    SettingsPresenter presenter = instance.providePresenter();
    b.c(presenter);
    return presenter;
  }
}
