/*
 * Lets swap layouts be built from code or inflated from XML by passing both constructor forms
 * unchanged to ViewSwapLayout.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Adds nothing to ViewSwapLayout; subclasses may override refreshView.
 */
public abstract class BaseViewSwapLayout extends ViewSwapLayout {

    public BaseViewSwapLayout(Context context) {
        super(context);
    }

    /**
     * Inflation from an XML layout goes through this two-argument form.
     */
    public BaseViewSwapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
