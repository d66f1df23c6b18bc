package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.auth.AuthManager;

/**
 * get() delegates to provideOrders on every call without caching. The module's final field yields
 * the same AuthManager each time.
 */
public final class OrdersProvider implements a {
  private final OrdersModule module;

  public OrdersProvider(OrdersModule module) {

    this.module = module;
  }

  public static AuthManager provideOrders(OrdersModule instance) {
    AuthManager manager = instance.getProvider();
    b.c(manager);
    return manager;
  }

  public static OrdersProvider create(OrdersModule module) {
    return new OrdersProvider(module);
  }

  @Override public AuthManager get() {
    return provideOrders(module);
  }
}
