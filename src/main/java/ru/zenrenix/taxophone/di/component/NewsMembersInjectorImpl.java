/*
 * Wires a NewsActivity to a presenter and a view made from one NewsModule. The Builder must
 * receive the module before build. After that, each inject asks NewsPresenterFactory and
 * NewsViewFactory for objects from that module and passes them to the NewsActivityInjector
 * setters.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.internal.Preconditions;
import ru.zenrenix.taxophone.di2.NewsModule;
import ru.zenrenix.taxophone.di2.NewsPresenterFactory;
import ru.zenrenix.taxophone.di2.NewsViewFactory;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivityInjector;

public final class NewsMembersInjectorImpl implements NewsMembersInjector {
  private final NewsModule newsModule;

  private NewsMembersInjectorImpl(NewsModule newsModule) {

    this.newsModule = newsModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(NewsActivity activity) {
    injectNewsActivity(activity);
  }

  /**
   * The presenter goes in first and the view second, each obtained fresh from the stored module.
   */
  private NewsActivity injectNewsActivity(NewsActivity instance) {
    NewsActivityInjector.setPresenter(instance, NewsPresenterFactory.providePresenter(newsModule));
    NewsActivityInjector.setView(instance, NewsViewFactory.provideView(newsModule));
    return instance;
  }

  public static final class Builder {
    private NewsModule module;

    private Builder() {
    }

    public Builder module(NewsModule module) {
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }

    public NewsMembersInjector build() {
      // Throws when module was not supplied, so the injector never starts without one.
      Preconditions.checkBuilderRequirement(module, NewsModule.class);
      return new NewsMembersInjectorImpl(module);
    }
  }
}
