package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.settings.GroupManager;

/**
 * get() delegates to provideMap on every call. The module's final field yields the same
 * GroupManager each time.
 */
public final class MapProvider implements a {
  private final MapModule module;

  public MapProvider(MapModule module) {

    this.module = module;
  }

  public static GroupManager provideMap(MapModule instance) {
    GroupManager manager = instance.getProvider();
    b.c(manager);
    return manager;
  }

  public static MapProvider create(MapModule module) {
    return new MapProvider(module);
  }

  @Override public GroupManager get() {
    return provideMap(module);
  }
}
