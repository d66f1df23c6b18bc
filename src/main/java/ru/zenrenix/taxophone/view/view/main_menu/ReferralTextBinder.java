package ru.zenrenix.taxophone.view.view.main_menu;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.promocode.PromoCodeStatus;

/**
 * RxJava Function that casts each value to PromoCodeStatus, passes it with the bound
 * ReferralEditTextView to handleResultAndReturn, and emits it unchanged.
 */
public final class ReferralTextBinder implements Function
{
    public final ReferralEditTextView view;

    public ReferralTextBinder(ReferralEditTextView view)
    {
        this.view = view;
    }

    @Override
    public final Object apply(Object arg0)
    {
        PromoCodeStatus status = (PromoCodeStatus) arg0;
        ReferralEditTextView.handleResultAndReturn(view, status);
        return status;
    }
}
