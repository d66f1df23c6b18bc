package ru.zenrenix.taxophone.di2;

import kotlin.w.c.i_2;
import ru.zenrenix.taxophone.push.PushManager;

/**
 * Wraps one PushManager that is fixed at construction, and getProvider always returns it.
 */
public final class PaymentModule {
  private final PushManager provider;

  public PaymentModule(PushManager provider) {
    i_2.f(provider, "provider");
    this.provider = provider;
  }

  public final PushManager getProvider() {
    return this.provider;
  }
}
