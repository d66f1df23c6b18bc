/*
 * Binds TariffsActivity's top bar and content container from the given root view, and clears both
 * fields again on unbind.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsActivity_ViewBinding implements Unbinder {
    private TariffsActivity target;

    public TariffsActivity_ViewBinding(TariffsActivity tariffsActivity, View view) {
        this.target = tariffsActivity;
        // Each lookup throws if the id is missing or the view has a different type. The quoted
        // field name is used in that error.
        tariffsActivity.topBarView = Utils.findRequiredViewAsType(view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        tariffsActivity.container = Utils.findRequiredViewAsType(view, R.id.content_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        TariffsActivity target = this.target;
        // A second unbind fails loudly, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.topBarView = null;
        target.container = null;
    }
}
