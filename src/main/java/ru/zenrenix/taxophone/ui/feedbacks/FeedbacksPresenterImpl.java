/*
 * Supplies the feedback screen with its call and mail options. The constructor stores the context
 * and immediately pulls its three providers from the application's injection component. updateView
 * passes the view two actions plus two flags telling whether a phone number and a company email
 * exist. The actions read the phone and email again at click time, so they use current provider
 * data, not the values behind the flags. attachView must run before updateView, because view stays
 * null until then.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.company.models.CompanyCacheEntry;
import ru.zenrenix.taxophone.core.company.models.CompanyDetails;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.utils.MailUtils;
import ru.zenrenix.taxophone.utils.PhoneUtils;

public final class FeedbacksPresenterImpl implements FeedbacksPresenter {
    public GroupManager vtmGroupProvider;
    public TaxiCompanyProvider taxiCompanyProvider;
    public AnalyticsTracker analyticsProvider;
    /**
     * Used to start dialing and mail intents from the actions.
     */
    private final Context context;
    private FeedbacksMvpView view;

    public final GroupManager getVtmGroupProvider() {
        return this.vtmGroupProvider;
    }

    public final TaxiCompanyProvider getTaxiCompanyProvider() {
        return this.taxiCompanyProvider;
    }

    public final AnalyticsTracker getAnalyticsProvider() {
        return this.analyticsProvider;
    }

    public FeedbacksPresenterImpl(Context context) {
        this.context = context;
        // Fields are filled here, so every getter is usable once construction returns.
        this.injectDependencies();
    }

    @Override
    public void attachView(FeedbacksMvpView view) {
        this.view = view;
    }

    public void injectDependencies() {
        TaxophoneApplication.Companion.getApplication().getInjector().getComponent().injectFeedbacks(this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void updateView() {
        // Both actions and both flags are computed fresh on each call, so calling again refreshes
        // the visibility of the options.
        this.view.setFeedbackOptions(this.createCallAction(), this.createMailAction(), this.hasCallNumber(), this.hasMailAddress());
    }

    /**
     * Click action: looks up the company phone at click time and dials it only when it is
     * non-null.
     */
    private final Function0<Unit> createCallAction() {
        return () -> {
            String phone = this.getTaxiCompanyProvider().getPhone();
            if (phone != null) {
                PhoneUtils.dialPhone(getContext(this), phone);
            }
            return Unit.INSTANCE;
        };
    }

    /**
     * Click action: follows selected key info to cached company entry, then details, then email;
     * any null link along the way, or an empty email, means nothing is sent.
     */
    private final Function0<Unit> createMailAction() {
        return () -> {
            TmKeyInfo keyInfo = this.getVtmGroupProvider().getSelectedKeyInfo();
            if (keyInfo != null) {
                CompanyCacheEntry entry = this.getTaxiCompanyProvider().getCachedEntry(keyInfo);
                String email = null;
                if (entry != null) {
                    CompanyDetails details = entry.getDetails();
                    if (details != null) {
                        email = details.getEmail();
                    }
                }
                if (email != null && email.length() > 0) {
                    MailUtils.INSTANCE.sendMail(getContext(this), email);
                }
            }
            return Unit.INSTANCE;
        };
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as missing, so "" yields false and
     * the call option is hidden.
     */
    private final boolean hasCallNumber() {
        String callNumber = this.getTaxiCompanyProvider().getPhone();
        return !TextUtils.isEmpty(callNumber);
    }

    /**
     * Same lookup chain as the mail action: no selected key, no cached entry, no details or an
     * empty email all give false. Example: key present but entry null → email null → false.
     */
    private final boolean hasMailAddress() {
        boolean result = false;

        TmKeyInfo vtmKeyInfo = this.getVtmGroupProvider().getSelectedKeyInfo();
        if (vtmKeyInfo != null) {
            CompanyCacheEntry entry = this.getTaxiCompanyProvider().getCachedEntry(vtmKeyInfo);
            String email;
            if (entry != null) {
                CompanyDetails details = entry.getDetails();
                if (details != null) {
                    email = details.getEmail();
                } else {
                    email = null;
                }
            } else {
                email = null;
            }

            result = !TextUtils.isEmpty(email);
        }

        return result;
    }

    @Override
    public AnalyticsTracker getAnalytics() {
        return this.getAnalyticsProvider();
    }

    /**
     * Static accessor the action lambdas use to reach the stored context.
     */
    public static final Context getContext(FeedbacksPresenterImpl presenter) {
        return presenter.context;
    }
}
