package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;

/**
 * get() delegates to provideChat on every call without caching. The module's final field means the
 * same TaxiCompanyProvider instance is returned each time.
 */
public final class ChatProvider implements a {
  private final ChatModule module;

  public ChatProvider(ChatModule module) {

    this.module = module;
  }

  public static TaxiCompanyProvider provideChat(ChatModule instance) {
    TaxiCompanyProvider taxiCompanyProvider = instance.getProvider();
    b.c(taxiCompanyProvider);
    return taxiCompanyProvider;
  }

  public static ChatProvider create(ChatModule module) {
    return new ChatProvider(module);
  }

  @Override public TaxiCompanyProvider get() {
    return provideChat(module);
  }
}
