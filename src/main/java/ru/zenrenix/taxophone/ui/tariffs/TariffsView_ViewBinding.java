/*
 * Binds TariffsView's tariffs text view from the given root view and clears it on unbind. The
 * lookup throws when the id is absent or the view is not a TextView.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TariffsView_ViewBinding implements Unbinder {
    private TariffsView target;

    public TariffsView_ViewBinding(TariffsView tariffsView, View view) {
        this.target = tariffsView;
        tariffsView.tariffsTextView = Utils.findRequiredViewAsType(view, R.id.tariffs_content, "field 'tariffsTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        TariffsView target = this.target;
        // Unbinding twice throws, since target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tariffsTextView = null;
    }
}
