/*
 * Holds a fixed set of screen-name strings for analytics events, each loaded once from the app's
 * string resources. The static block below fills every field through the application context the
 * first time any field of the class is read. The values therefore follow the resource
 * configuration, such as the locale, active at that moment and do not change afterwards.
 */
package ru.zenrenix.taxophone.core.analytics.events;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Used only through its static fields, so after class initialization reading a name is a plain
 * field access with no resource lookup.
 */
public class ActivityNames {

    /**
     * Every field below is final and is set only in the static block, so a new field needs exactly
     * one matching assignment there; a missing or repeated assignment is a compile error.
     */
    public static final String mainActivity;

    public static final String authActivity;

    public static final String guidesActivity;

    public static final String favoriteAddressActivity;

    public static final String selectVtmActivity;

    public static final String selectCityActivity;

    public static final String agreementActivity;

    public static final String addCardActivity;

    public static final String paymentAuthActivity;

    public static final String finishOrderActivity;

    public static final String referralCodeSharingActivity;

    public static final String referralTaxiCompanyActivity;

    public static final String selectLangActivity;

    public static final String newsActivity;

    public static final String balanceActivity;

    public static final String ordersActivity;

    public static final String selectCrewActivity;

    public static final String tariffsActivity;

    public static final String ordersHistoryActivity;

    public static final String bundleStatusActivity;

    public static final String bundlesHistoryActivity;

    public static final String feedbacksActivity;

    public static final String settingsActivity;

    public static final String aboutActivity;

    static {
        // Class initialization calls TaxophoneApplication.instance() here, so the application
        // object must already exist before any code first reads one of these fields. If getString
        // throws, the class fails to initialize and every later access to it fails too.
        Context context = TaxophoneApplication.instance();
        // getString resolves the text for the context's configuration at this moment; if the
        // resource has locale variants, the field keeps the variant chosen at init even after the
        // locale changes.
        mainActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_main_activity);
        authActivity = context.getString(R.string.ru_zenrenix_taxophone_ui_auth_auth_activity);
        guidesActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_guides_activity);
        // Значение не сохраняется
        context.getString(R.string.ru_zenrenix_taxophone_view_activities_discounts_activity);
        favoriteAddressActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_favorite_address_activity);
        selectVtmActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_select_vtm_activity);
        selectCityActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_select_city_activity);
        agreementActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_agreement_activity);
        addCardActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_add_card_activity);
        paymentAuthActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_payment_auth_activity);
        finishOrderActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_finish_order_activity);
        // Значение не сохраняется
        context.getString(R.string.ru_zenrenix_taxophone_view_activities_referral_code_enter_activity);
        referralCodeSharingActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_referral_code_sharing_activity);
        referralTaxiCompanyActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_referral_taxi_company_activity);
        selectLangActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_select_lang_activity);
        newsActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_news_activity);
        balanceActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_balance_activity);
        ordersActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_orders_activity);
        selectCrewActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_select_crew_activity);
        tariffsActivity = context.getString(R.string.ru_zenrenix_taxophone_ui_tariffs_tariffs_activity);
        ordersHistoryActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_orders_history_activity);
        bundleStatusActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_bundle_status_activity);
        bundlesHistoryActivity = context.getString(R.string.ru_zenrenix_taxophone_view_activities_bundles_history_activity);
        feedbacksActivity = context.getString(R.string.ru_zenrenix_taxophone_ui_feedbacks_feedbacks_activity);
        settingsActivity = context.getString(R.string.ru_zenrenix_taxophone_ui_settings_settings_activity);
        aboutActivity = context.getString(R.string.ru_zenrenix_taxophone_ui_about_about_activity);
    }

}
