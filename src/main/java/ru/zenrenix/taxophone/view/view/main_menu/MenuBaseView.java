/*
 * Abstract base for main-menu pages that adds an initView method each page must implement; neither
 * constructor calls it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public abstract class MenuBaseView extends BaseViewSwapLayout {

    public MenuBaseView(Context context) {
        super(context);
    }

    public MenuBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void initView();

}
