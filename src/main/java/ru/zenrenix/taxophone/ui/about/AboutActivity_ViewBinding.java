/*
 * Links the two bound AboutActivity fields to their views and clears them again on unbind.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AboutActivity_ViewBinding implements Unbinder {

    private AboutActivity target;


    public AboutActivity_ViewBinding(AboutActivity target, View source) {

    
    this.target = target;
        // findRequiredViewAsType throws if the id is absent or the view has another type, naming
        // the field in the message.
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    }


    @Override

    public void unbind() {

    
    AboutActivity target = this.target;

    
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    
    this.target = null;


    
    target.topBarView = null;

    
    target.container = null;

    }
}
