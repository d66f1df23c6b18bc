package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.push.PushManager;

/**
 * get() delegates to providePayment on every call without caching. The module's final field yields
 * the same PushManager each time.
 */
public final class PaymentProvider implements a {
  private final PaymentModule module;

  public PaymentProvider(PaymentModule module) {

    this.module = module;
  }

  public static PushManager providePayment(PaymentModule instance) {
    PushManager manager = instance.getProvider();
    b.c(manager);
    return manager;
  }

  public static PaymentProvider create(PaymentModule module) {
    return new PaymentProvider(module);
  }

  @Override public PushManager get() {
    return providePayment(module);
  }
}
