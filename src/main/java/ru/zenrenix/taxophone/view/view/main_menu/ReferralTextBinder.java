package ru.zenrenix.taxophone.view.view.main_menu;

import g.c.z.f_2;

import ru.zenrenix.taxophone.core.referral.promo.PromoCodeStatus;

public final class ReferralTextBinder implements f_2
{
    public final ReferralEditTextView view;

    public ReferralTextBinder(ReferralEditTextView view)
    {
        this.view = view;
    }

    /**
     * Casting the argument to PromoCodeStatus throws for any other type. The view handles the
     * status, and the same status is returned.
     */
    @Override
    public final Object apply(Object arg0)
    {
        PromoCodeStatus status = (PromoCodeStatus) arg0;
        ReferralEditTextView.handleResultAndReturn(view, status);
        return status;
    }
}
