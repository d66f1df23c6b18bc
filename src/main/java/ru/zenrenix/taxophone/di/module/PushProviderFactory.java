/*
 * Supplies the PushManager held by a PushProviderModule; get() delegates to the static
 * providePayment, which reads the module and checks for null.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.push.PushManager;

public final class PushProviderFactory implements Provider {
  private final PushProviderModule module;

  public PushProviderFactory(PushProviderModule module) {

    this.module = module;
  }

  public static PushManager providePayment(PushProviderModule instance) {
    PushManager manager = instance.getProvider();
    // A null manager throws NullPointerException here instead of being injected.
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }

  public static PushProviderFactory create(PushProviderModule module) {
    return new PushProviderFactory(module);
  }

  @Override public PushManager get() {
    return providePayment(module);
  }
}
