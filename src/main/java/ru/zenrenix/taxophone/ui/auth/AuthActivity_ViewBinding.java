/*
 * Assigns AuthActivity's top bar and content container from the inflated layout. ButterKnife's
 * findRequiredViewAsType throws IllegalStateException when an id is missing or the view has
 * another type.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AuthActivity_ViewBinding implements Unbinder {
  public AuthActivity_ViewBinding(AuthActivity target, View source) {
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
  }
}
