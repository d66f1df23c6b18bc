/*
 * Decides whether the referral notice is due at an order and records each showing.
 * canActivatePromo first requires the referral system and a code, then handles each order id once.
 * After that it checks, in order: a push showing, which suppresses one order; the first showing
 * ever; the after-share interval; and finally the day interval, or the order interval when no day
 * interval is set.
 */
package ru.zenrenix.taxophone.referral.store;

import java.util.Date;

import ru.zenrenix.taxophone.referral2.PromoCodeStorage;
import ru.zenrenix.taxophone.referral2.ReferralBonusFormatter;
import ru.zenrenix.taxophone.referral2.ReferralHelper;

public class PromoActivationChecker {

    //Private

    private boolean isDayNoticeDue() {
        long noticeDuration = ReferralBonusFormatter.getNoticeOfDay();
        long lastShownTime = PromoCodeStorage.getLastShownDate();

        if (noticeDuration != 0) {
            // Example: an interval of 3 days gives 259,200,000 ms. If nothing has been shown yet,
            // the last-shown time is 0 and the notice is due at once.
            long noticeMs = noticeDuration * 24 * 60 * 60 * 1000;
            Date nextDate = new Date(lastShownTime + noticeMs);
            return nextDate.before(new Date());
        } else {
            final long noticeOfOrder = ReferralBonusFormatter.getNoticeOfOrder();
            final int orders = PromoCodeStorage.getOrdersCounter();
            // An interval of 1 fires on every check. Otherwise the counter must leave remainder 1:
            // with an interval of 3, it fires at counts 1, 4 and 7.
            return (noticeOfOrder != 0 && (noticeOfOrder == 1 || orders % noticeOfOrder == 1));
        }
    }

    private boolean isAfterShareNoticeDue() {
        long duration = ReferralBonusFormatter.getNoticeAfterShareOfDay();
        long sharedTime = PromoCodeStorage.getLastSharedDate();
        if (duration == 0) {
            return false;
        }
        if (sharedTime != 0) {
            // One extra day is added: an interval of 2 fires 3 days after sharing. The resets that
            // follow make the day check due at once, and they stop this check from firing again
            // until the next share.
            long durationMs = (duration + 1) * 24 * 60 * 60 * 1000;
            Date nextDate = new Date(sharedTime + durationMs);
            if (nextDate.before(new Date())) {
                PromoCodeStorage.setOrdersCounter(1);
                PromoCodeStorage.setLastShownDate(0);
                PromoCodeStorage.setLastSharedDate(0);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns true so that each branch of canActivatePromo can return its result directly.
     */
    private boolean markWasShown() {
        PromoCodeStorage.setWasShown(true);
        PromoCodeStorage.setLastShownDate(new Date().getTime());
        return true;
    }

    //Public

    public boolean canActivatePromo(final String orderId) {
        boolean shouldCheck = ReferralBonusFormatter.isReferralSystemEnabled() && ReferralHelper.hasReferralCode();
        if (!shouldCheck) {
            return false;
        }

        String checkedForOrder = PromoCodeStorage.getCheckedForOrder();
        // The same order id twice returns false, so an order never shows the notice twice.
        if (checkedForOrder.equals(orderId)) {
            return false;
        }

        // The id is stored before the branches run, so even an order suppressed by a push uses up
        // its check.
        PromoCodeStorage.setCheckedForOrder(orderId);
        if (PromoCodeStorage.wasLastShownByPush()) {
            PromoCodeStorage.setLastShownByPush(false);
            return false;
        } else if (!PromoCodeStorage.wasShown()) {
            return markWasShown();
        } else if (isAfterShareNoticeDue()) {
            return markWasShown();
        } else if (isDayNoticeDue()) {
            return markWasShown();
        } else {
            return false;
        }
    }
}
