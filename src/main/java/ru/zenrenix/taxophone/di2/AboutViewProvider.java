package ru.zenrenix.taxophone.di2;

import f.a.b;
import h.a.a;
import ru.zenrenix.taxophone.ui.about.AboutViewContract;

/**
 * Goes through AboutModule, so each call yields a new AboutView.
 */
public final class AboutViewProvider implements a {
  public static AboutViewContract provideView(AboutModule instance) {
    AboutViewContract view = instance.provideView();
    b.c(view);
    return view;
  }
}
