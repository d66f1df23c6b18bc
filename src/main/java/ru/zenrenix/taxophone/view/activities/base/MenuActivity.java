/*
 * Hosts a screen's own layout inside a shared side-drawer menu and keeps that menu's header and
 * items in step with the current account, company and order state. A subclass calls
 * setActivityType and then initMenu. initMenu inflates the subclass layout under the drawer, binds
 * the header and item views, and starts loading news. Each time the drawer begins settling, the
 * header and every item's visibility are recomputed. Item taps send analytics at once and then
 * post a delayed launch of the target screen while the drawer closes. A hidden countdown of taps
 * on the header button turns on logging.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.company.CompanyInfoProvider;
import ru.zenrenix.taxophone.core.company.models.TmInfo;
import ru.zenrenix.taxophone.core.company.models.VtmInfo;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

/**
 * Base class for drawer screens. initMenu calls setContentView itself, so a subclass must pass its
 * layout id there instead of setting a content view of its own.
 */
public class MenuActivity extends LocaleAwareActivity {

    /**
     * Chooses how updateMenuState treats the profile header. SELECT_CREW_ACTIVITY always disables
     * the header click. MAIN_ACTIVITY enables it unless the current order has the profile locked.
     */
    public enum ActivityType {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY,
    }

    /**
     * Null until setActivityType is called. While it is null, updateMenuState leaves the header as
     * setupHeaderClick left it, which is enabled.
     */
    private ActivityType activityType;

    /**
     * Countdown of taps on the logging button, reset to 20 on every updateMenuState run. So all
     * taps must happen while the drawer stays open. Taps 1 to 10 are silent, taps 11 to 20 toast
     * the remaining count (10 down to 1), and the 21st tap enables logging.
     */
    private int loggingClicksLeft = 20;
    /**
     * Holds the last countdown toast so it can be cancelled before the next one. Rapid taps then
     * replace the message instead of queueing toasts.
     */
    private Toast loggingToast;

    /**
     * Subscription to the news load started in initMenu; onDestroy disposes it.
     */
    private io.reactivex.disposables.Disposable newsSubscription;

    /**
     * Container of the company logo from the subclass layout, assigned in setupContent and left
     * for subclasses to use.
     */
    protected ConstraintLayout taxiCompanyLogo;
    /**
     * Null until setupDrawer runs, and also null if the layout has no drawer_layout view.
     */
    protected DrawerLayout drawerLayout;
    /**
     * When false, tapping the company logo does not open the drawer. Swiping is governed
     * separately by the drawer lock mode.
     */
    protected boolean menuEnabled = true;
    private NavigationView navigationView;

    /**
     * Must be called before the drawer first settles for updateMenuState to apply the header rule
     * for this screen.
     */
    protected void setActivityType(final ActivityType type) {
        activityType = type;
    }

    /**
     * Order matters here. setupContent installs activity_menu, and setupDrawer then looks up
     * drawer_layout and nav_view in that layout; reversed, both lookups would find nothing.
     */
    protected void initMenu(final int contentLayoutId) {
        setupContent(contentLayoutId);
        setupDrawer();

        subscribeNewsCount();
    }

    /**
     * Keeps the drawer closed and blocks opening it by swipe. drawerLayout is used without a null
     * check, so this must follow initMenu.
     */
    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Disposes before super.onDestroy so the news callbacks are no longer delivered to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (newsSubscription != null && !newsSubscription.isDisposed()) {
            newsSubscription.dispose();
        }

        super.onDestroy();
    }

    /**
     * Runs from initMenu and again from onNewIntent. Each run re-finds the views, rebinds every
     * field and swaps in a fresh drawer listener.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Darkens the content behind the open drawer; a drawer elevation of 0 removes its
            // shadow.
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            drawerLayout.setDrawerElevation(0f);
        }

        // Called even when drawerLayout is null, because setupDrawerListener checks for that
        // itself.
        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            disableNavScrollbar();
            setupHeader();
            setupNavItems();
        }
    }

    /**
     * Only the drawer header views are looked up here; headerClickable is found separately from
     * the activity view tree.
     */
    private void bindHeaderViews(@NonNull final View headerView) {
        authIcon = headerView.findViewById(R.id.menu_header_icon_need_auth);
        userNameView = headerView.findViewById(R.id.menu_header_user_name);
        userPhoneView = headerView.findViewById(R.id.menu_header_user_phone);
        userEmailView = headerView.findViewById(R.id.menu_header_user_email);
    }

    /**
     * The item fields are assigned only here, and this runs only from setupHeader once a header
     * view exists. setupNavItems null-checks each field before use.
     */
    private void bindNavViews() {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        favoritesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyName = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        newsCounter = navigationView.findViewById(R.id.news_counter);
    }

    /**
     * Restores normal swipe opening; like lockDrawerMenu, it requires initMenu to have run.
     */
    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The first child of NavigationView is cast to NavigationMenuView, the list the Material
     * library uses for menu entries, to hide its vertical scrollbar.
     */
    private void disableNavScrollbar() {
        if (navigationView != null) {
            final NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Runs during setup and again each time the drawer starts settling, so the photo, rating, name
     * and phone reflect the current login.
     */
    private void setupHeader() {
        final Drawable iconProfile = GraphicsUtils.getTintedDrawable(R.drawable.ic_driver, R.color.order_history_header_text_color);
        if (iconProfile != null && navigationView != null) {
            final View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                headerClickable = findViewById(R.id.menu_header_clickable);
                // The header and item fields must be bound first, because fillUserInfo,
                // showAnonymousHeader and setupNavItems all read them.
                bindHeaderViews(headerView);
                bindNavViews();
                loadProfilePhoto(headerView);

                setupRating(headerView);

                // A stored auth token decides between showing the user's own data and the sign-in
                // prompt.
                if (AuthManager.getInstance().hasStoredToken()) {
                    fillUserInfo();
                } else {
                    showAnonymousHeader();
                }

                setupHeaderClick();
            }
        }
    }

    /**
     * Kept so setupDrawerListener can remove the previous listener before adding a new one.
     * Otherwise each setupDrawer call would stack another listener and every callback would fire
     * repeatedly.
     */
    private DrawerLayout.DrawerListener drawerListener;

    private void setupDrawerListener() {
        if (drawerLayout != null) {
            if (drawerListener != null) {
                drawerLayout.removeDrawerListener(drawerListener);
            }
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View view, float v) {

                }

                @Override
                public void onDrawerOpened(@NonNull View view) {
                    onMenuOpened();
                }

                @Override
                public void onDrawerClosed(@NonNull View view) {
                    onMenuClosed();
                }

                @Override
                public void onDrawerStateChanged(int state) {
                    if (state == DrawerLayout.STATE_SETTLING) {
                        setupHeader();
                        updateHeaderVisibility();
                        updateMenuState();
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Loads news for the active section on the io scheduler and delivers on the main thread, with
     * errors passed to Logger.logException. The success handler does nothing with the emitted
     * value; the menu reads counts and flags from NewsRepository in updateMenuState.
     */
    private void subscribeNewsCount() {
        final String section = GroupManager.getInstance().getActiveSectionName();

        newsSubscription = NewsRepository.getInstance().loadNews(section)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(news -> {
                },
                        Logger.getInstance()::logException);
    }

    /**
     * Header and item views of the drawer, set in bindHeaderViews and bindNavViews. They remain
     * null until setupHeader has found a header view.
     */
    private TextView userNameView;
    private TextView userPhoneView;
    private TextView userEmailView;
    private TextView ordersHistoryItem;
    private TextView bundlesHistoryItem;
    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;
    private TextView favoritesItem;
    private TextView myCodeItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyName;
    private TextView tariffsItem;
    private TextView newsItem;
    private TextView newsCounter;
    private View newsContainer;
    private TextView feedbackItem;
    private TextView settingsItem;
    private TextView aboutItem;
    private TextView authIcon;
    private View headerClickable;

    /**
     * The rating shows only with client info, a stored token and a rating above -1. Math.max
     * clamps values between -1 and 0 to zero, so -0.5 displays as 0. The text uses the format
     * StringUtils picks for the value and the app locale.
     */
    private void setupRating(@NonNull final View headerView) {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        final TextView ratingView = headerView.findViewById(R.id.menu_header_user_rating);
        if (clientInfo != null && AuthManager.getInstance().hasStoredToken() && clientInfo.getRating() > -1) {
            final double rating = Math.max(0, clientInfo.getRating());
            final String ratingFormat = StringUtils.getRatingFormat(rating);
            final String text = String.format(LocaleProvider.getInstance().getLocale(), ratingFormat, rating);
            ratingView.setText(text);
            ratingView.setVisibility(View.VISIBLE);
        } else {
            ratingView.setText(null);
            // INVISIBLE rather than GONE keeps the rating's space in the header layout, so the
            // other header views do not shift.
            ratingView.setVisibility(View.INVISIBLE);
        }

        // The star icon is set in both branches, so it stays attached even while the text is
        // cleared.
        ratingView.setCompoundDrawablesRelativeWithIntrinsicBounds(GraphicsUtils.getDrawable(R.drawable.ic_star), null, null, null);
    }

    /**
     * Shows the sign-in prompt in place of the user's name, phone and email. The fields are used
     * without null checks, so bindHeaderViews must have run.
     */
    private void showAnonymousHeader() {
        authIcon.setText(R.string.menu_top_item_user_anon);
        authIcon.setVisibility(View.VISIBLE);
        userNameView.setVisibility(View.GONE);
        userPhoneView.setVisibility(View.GONE);
        userEmailView.setVisibility(View.GONE);
    }

    /**
     * Null-safe visibility update run on every settle. It matches fillUserInfo: the email shows
     * only when AuthManager.isRegistered is false and ClientInfoProvider has a non-empty email.
     */
    private void updateHeaderVisibility() {
        if (AuthManager.getInstance().hasStoredToken()) {
            if (authIcon != null) {
                authIcon.setVisibility(View.GONE);
            }
            if (userNameView != null) {
                userNameView.setVisibility(View.VISIBLE);
            }
            if (userPhoneView != null) {
                userPhoneView.setVisibility(View.VISIBLE);
            }

            if (!AuthManager.getInstance().isRegistered()) {
                if (userEmailView != null) {
                    final String email = ClientInfoProvider.getInstance().getEmail();
                    userEmailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
                }
            } else if (userEmailView != null) {
                userEmailView.setVisibility(View.GONE);
            }
        } else {
            if (authIcon != null) {
                authIcon.setVisibility(View.VISIBLE);
            }
            if (userNameView != null) {
                userNameView.setVisibility(View.GONE);
            }
            if (userPhoneView != null) {
                userPhoneView.setVisibility(View.GONE);
            }
            if (userEmailView != null) {
                userEmailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When profile.jpg exists in the app's files directory, Glide decodes it as a bitmap,
     * circle-crops it to extra_large_margin square and bypasses the memory cache. Otherwise the
     * tinted default icon is shown.
     */
    private void loadProfilePhoto(@NonNull final View headerView) {
        final ImageView photoView = headerView.findViewById(R.id.menu_header_icon);
        final int size = (int) getResources().getDimension(R.dimen.extra_large_margin);

        final File file = new File(getFilesDir(), "profile.jpg");
        if (file.exists()) {
            com.bumptech.glide.Glide
                    .with(this)
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .override(size, size)
                    .circleCrop()
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull final Bitmap resource, @Nullable final com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            photoView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable final Drawable placeholder) {

                        }
                    });
        } else {
            photoView.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_driver, R.color.order_history_header_text_color));
            // The logging button gets its listener only on the no-photo path, so the hidden
            // countdown is reachable only while no profile photo is stored.
            setupLoggingButton(headerView);
        }
    }

    /**
     * Routes header-button taps into the logging countdown in onLoggingButtonClick.
     */
    private void setupLoggingButton(@NonNull final View headerView) {
        final ImageView button = headerView.findViewById(R.id.menu_logging_button);
        button.setOnClickListener(this::onLoggingButtonClick);
    }

    /**
     * Enables the header and routes its taps through onNavItemClick. updateMenuState may disable
     * it again on the next settle according to activityType.
     */
    private void setupHeaderClick() {

        if (headerClickable != null) {
            headerClickable.setEnabled(true);

            headerClickable.setOnClickListener(this::onNavItemClick);
        }
    }

    /**
     * Fills the name from the stored login and the phone from AuthManager. For accounts not marked
     * registered, the email comes from ClientInfoProvider and is hidden when empty.
     */
    private void fillUserInfo() {
        if (AuthManager.getInstance().hasStoredToken()) {
            final String login = AuthManager.getInstance().getStoredLogin();
            userNameView.setText(login);

            final String phone = AuthManager.getInstance()
                    .getSavedPhone();
            userPhoneView.setText(phone);

            if (AuthManager.getInstance().isRegistered()) {
                userEmailView.setVisibility(View.GONE);
            } else {
                final String email = ClientInfoProvider.getInstance().getEmail();
                userEmailView.setText(email);

                final int visibility = (!TextUtils.isEmpty(email)) ? View.VISIBLE : View.GONE;
                userEmailView.setVisibility(visibility);
            }
        }
    }

    /**
     * Recomputes every item's visibility and enabled state from auth, client info, referral,
     * payment, news and order state. Runs on every settle, and returns early until the navigation
     * view exists.
     */
    private void updateMenuState() {
        if (navigationView == null) { return; }

        final boolean hasAuth = AuthManager.getInstance()
                .hasStoredToken();
        final boolean registeredAccount = ClientInfoProvider.getInstance().isAccountRegistered();

        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        final boolean hasOnlineCompanies = (clientInfo != null && clientInfo.isReferralCodesUsable());
        final boolean hasTariffs = ReferralManager.getInstance().isReferralEnabled();
        final boolean orderActive = OrderManager.getInstance().isOrderActive();

        // While an order is active, the settings item is disabled but stays visible.
        settingsItem.setEnabled(!orderActive);

        ordersHistoryItem.setVisibility(hasAuth ? View.VISIBLE : View.GONE);

        bundlesHistoryItem.setVisibility(hasBundlesAccess() ? View.VISIBLE : View.GONE);

        final TmKeyInfo refData = GroupManager.getInstance().findActiveSection();
        // The tariffs item appears only when CompanyInfoProvider returns a non-empty string for
        // the active section.
        final String companyName = CompanyInfoProvider.getInstance().getTariffs(refData);
        final boolean hasCompanyName = !TextUtils.isEmpty(companyName);
        tariffsItem.setVisibility(hasCompanyName ? View.VISIBLE : View.GONE);

        final NewsRepository newsRepository = NewsRepository.getInstance();
        // The label depends on content. Both news and actions give nav_item_news, news only gives
        // the news channel name, and actions only gives the actions tab title. With neither, the
        // previous label is kept.
        if (hasAuth && newsRepository.isAvailable()) {
            newsItem.setVisibility(View.VISIBLE);
            if (newsRepository.hasActions() && newsRepository.hasNews()) {
                newsItem.setText(R.string.nav_item_news);
            } else if (newsRepository.hasNews() && !newsRepository.hasActions()) {
                newsItem.setText(R.string.push_provider_channel_name_news);
            } else if (!newsRepository.hasNews() && newsRepository.hasActions()) {
                newsItem.setText(R.string.actions_tab_title);
            }
            updateNewsCounter();
        } else {
            newsItem.setVisibility(View.GONE);
            newsCounter.setVisibility(View.GONE);
        }

        // hasBalanceAccess is evaluated again at each use. The subtitle visibility set here is
        // overridden below once balance access is known.
        paymentMethodsItem.setVisibility(hasBalanceAccess() ? View.VISIBLE : View.GONE);
        paymentMethodsSubtitle.setVisibility(hasBalanceAccess() ? View.VISIBLE : View.GONE);
        if (hasBalanceAccess()) {
            paymentMethodsItem.setEnabled(!orderActive);

            // With the subtitle shown, the row uses small top and medium bottom padding and the
            // taller icon. Otherwise it uses normal padding on both sides, the standard icon and a
            // relayout of the parent so the height change takes effect.
            if (ReferralManager.getInstance().isPaymentSubtitleEnabled()) {
                paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.small_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.medium_margin));
                setMenuIconLarge(paymentMethodsItem, R.drawable.icon_balance);
            } else {
                paymentMethodsSubtitle.setVisibility(View.GONE);
                paymentMethodsItem.setPadding(paymentMethodsItem.getPaddingLeft(), (int) getResources().getDimension(R.dimen.normal_margin), paymentMethodsItem.getPaddingRight(), (int) getResources().getDimension(R.dimen.normal_margin));
                setMenuIcon(paymentMethodsItem, R.drawable.icon_balance, 255);
                paymentMethodsItem.getParent().requestLayout();
            }
        }

        // The invite item needs all three: usable referral codes, a registered account and
        // referral enabled.
        final boolean canInviteFriends = hasOnlineCompanies && registeredAccount && hasTariffs;
        myCodeItem.setVisibility(canInviteFriends ? View.VISIBLE : View.GONE);

        // Restarts the logging countdown whenever the drawer settles.
        loggingClicksLeft = 20;

        if (activityType == ActivityType.SELECT_CREW_ACTIVITY) {
            headerClickable.setEnabled(false);
        } else if (activityType == ActivityType.MAIN_ACTIVITY) {
            headerClickable.setEnabled(!OrderManager.getInstance().isProfileLocked());
        }

        // The feedback item is shown only when hasCompanyInfo finds the full section, vtm and tm
        // chain with a name or a custom brand.
        feedbackItem.setVisibility(hasCompanyInfo() ? View.VISIBLE : View.GONE);
    }

    /**
     * Protected so subclasses can override it. It gates both the bundles item's visibility and its
     * click.
     */
    protected boolean hasBundlesAccess() {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        return clientInfo != null && clientInfo.hasBundles();
    }

    /**
     * A non-empty custom brand is not enough on its own. Any null link in the section, VtmInfo or
     * TmInfo chain returns false before the names are compared.
     */
    private boolean hasCompanyInfo() {
        final String customBrand = CompanyInfoProvider.getInstance().getCustomBrandName();
        final TmKeyInfo refData = GroupManager.getInstance().findActiveSection();
        if (refData == null) {
            return false;
        }

        final VtmInfo vtmInfo = CompanyInfoProvider.getInstance().getVtmInfo(refData);
        if (vtmInfo == null) {
            return false;
        }

        final TmInfo tmInfo = vtmInfo.getTmInfo();
        if (tmInfo == null) {
            return false;
        }

        final String vtmName = tmInfo.getName();

        return !TextUtils.isEmpty(customBrand) || !TextUtils.isEmpty(vtmName);
    }

    /**
     * Name of the active section, or null when there is none; setText(null) then shows an empty
     * label.
     */
    private String getCompanyName() {
        String vtmName = null;
        final TmKeyInfo refData = GroupManager.getInstance().findActiveSection();
        if (refData != null) {
            vtmName = refData.getName();
        }

        return vtmName;
    }

    /**
     * Count 0 hides the badge, 1 to 99 shows the number and 100 or more shows "99+". A negative
     * count leaves the badge as it was.
     */
    private void updateNewsCounter() {
        if (!AuthManager.getInstance().hasStoredToken()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        final String section = GroupManager.getInstance().getActiveSectionName();
        final long unreadNewsCount = NewsRepository.getInstance().getUnreadCount(section);

        if (unreadNewsCount == 0) {
            newsCounter.setVisibility(View.GONE);
        } else if (unreadNewsCount > 0 && unreadNewsCount < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(unreadNewsCount));
        } else if (unreadNewsCount >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        // Clones the parent's constraints, changes only the badge's ratio and applies them back. A
        // count of 5 gets a 2:1 pill and a count of 2 gets a 1:1 circle.
        if (newsCounter.getParent() instanceof ConstraintLayout) {
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) newsCounter.getParent());
            constraintSet.setDimensionRatio(unreadNewsCount > 2 ? newsCounter.getId() : newsCounter.getId(), unreadNewsCount > 2 ? "2:1" : "1:1");
            constraintSet.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    /**
     * Installs activity_menu and inflates the subclass layout into content_container. With a
     * non-null root, inflate returns that container, so the lookups below search the attached
     * content. The layout must contain the logo touch target and image views.
     */
    private void setupContent(final int contentId) {
        setContentView(R.layout.activity_menu);

        final LinearLayout container = findViewById(R.id.content_container);
        final LayoutInflater inflater = getLayoutInflater();
        final View contentView = inflater.inflate(contentId, container);

        final View taxiCompanyLogoTouchable = contentView.findViewById(R.id.taxi_company_logo_clickable);
        taxiCompanyLogo = contentView.findViewById(R.id.taxi_company_logo);

        // A branded build may ship its own "icon_menu" drawable
        final int customIconRes = getResources().getIdentifier("icon_menu", "drawable", getPackageName());

        final ImageView taxiCompanyLogoImage = contentView.findViewById(R.id.taxi_company_logo_image);

        // A non-zero id means the branded drawable exists. It is then shown borderless and
        // unpadded at extra_extra_large_margin size through Glide. Otherwise the standard icon is
        // tinted with map_buttons_color and padded by smallest_margin.
        if (customIconRes != 0) {
            taxiCompanyLogoTouchable.setBackgroundResource(0);
            final int size = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
            taxiCompanyLogoImage.setPadding(0, 0, 0, 0);
            com.bumptech.glide.Glide
                    .with(this)
                    .load(customIconRes)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(size, size)
                    .into(taxiCompanyLogoImage);
        } else {
            final int size = (int) getResources().getDimension(R.dimen.smallest_margin);
            taxiCompanyLogoImage.setPadding(size, size, size, size);
            final int standardIconRes = R.drawable.icon_menu_standard;
            final Drawable tintedStandard = GraphicsUtils.getTintedDrawable(standardIconRes, R.color.map_buttons_color);
            taxiCompanyLogoImage.setImageDrawable(tintedStandard);
        }

        taxiCompanyLogoTouchable.setOnClickListener(this::onCompanyLogoClick);
    }

    /**
     * Ignored while menuEnabled is false.
     */
    private void onCompanyLogoClick(final View view) {
        if (menuEnabled) {
            openDrawer();
        }
    }

    /**
     * onMenuOpened runs here before opening, and the listener calls it again from onDrawerOpened
     * when the animation ends. Overrides should therefore tolerate two calls per logo tap.
     */
    private void openDrawer() {
        onMenuOpened();

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Safe to call before setup; it does nothing while drawerLayout is null.
     */
    protected void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Does nothing once logging is enabled. Otherwise it cancels the last toast, shows the
     * remaining count in the 1 to 10 range, enables logging at exactly 0 and decrements on every
     * tap.
     */
    private void onLoggingButtonClick(final View view) {
        final boolean loggingEnabled = Logger.getInstance().isLoggingEnabled();
        if (loggingEnabled) {
            return;
        }

        if (loggingToast != null) {
            loggingToast.cancel();
        }

        if (loggingClicksLeft > 0 && loggingClicksLeft <= 10) {
            final String message = getString(R.string.menu_activity_logging_enabling_clicks, loggingClicksLeft);
            loggingToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            loggingToast.show();
        } else if (loggingClicksLeft == 0) {
            loggingToast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            loggingToast.show();

            Logger.getInstance().setLoggingEnabled(true);
        }

        loggingClicksLeft--;
    }

    /**
     * Taps on menu_root reach the default branch of onNavItemClick, which only closes the drawer.
     * The news tap target is newsContainer, and its label is set in updateMenuState. The payment
     * icon is likewise set only in updateMenuState.
     */
    private void setupNavItems() {
        if (navigationView != null) {
            navigationView.findViewById(R.id.menu_root).setOnClickListener(this::onNavItemClick);
        }

        if (ordersHistoryItem != null) {
            setMenuIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onNavItemClick);
        }

        if (bundlesHistoryItem != null) {
            setMenuIcon(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.bundles_history_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onNavItemClick);
        }

        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onNavItemClick);
        }

        if (favoritesItem != null) {
            setMenuIcon(favoritesItem, R.drawable.icon_favorites, 255);
            favoritesItem.setText(R.string.menu_item_favorite_addresses);
            favoritesItem.setOnClickListener(this::onNavItemClick);
        }

        if (myCodeItem != null) {
            setMenuIcon(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onNavItemClick);
        }

        if (aboutCompanyItem != null) {
            setMenuIconLarge(aboutCompanyItem, R.drawable.icon_comany_menu_item);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            // aboutCompanyName is used without its own check, so it must exist whenever
            // aboutCompanyItem does.
            aboutCompanyName.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(this::onNavItemClick);
        }

        if (tariffsItem != null) {
            setMenuIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onNavItemClick);
        }

        if (newsItem != null) {
            setMenuIcon(newsItem, R.drawable.icon_news_menu, 255);
            newsContainer.setOnClickListener(this::onNavItemClick);
        }

        if (feedbackItem != null) {
            // An alpha of 150 dims the feedback and settings icons relative to the fully opaque
            // 255 used elsewhere.
            setMenuIcon(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onNavItemClick);
        }

        if (settingsItem != null) {
            setMenuIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onNavItemClick);
        }

        if (aboutItem != null) {
            setMenuIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onNavItemClick);
        }
    }

    /**
     * Bounds run from iconMargin to iconArea on both axes, so the icon is iconArea minus
     * iconMargin wide. For example, area 24 and margin 4 draw a 20 by 20 icon offset by 4. Alpha
     * is changed only below 255, and non-positive ids are ignored.
     */
    private void setMenuIcon(final TextView menuItem, @DrawableRes final int resId, int imageVisibility) {
        final int iconArea = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (resId > 0 && menuItem != null) {
            final Drawable icon = GraphicsUtils.getTintedDrawable(resId, R.color.order_history_header_text_color);
            if (icon != null) {
                if (imageVisibility < 255) {
                    icon.setAlpha(imageVisibility);
                }

                icon.setBounds(iconMargin, iconMargin, iconArea, iconArea);
                menuItem.setCompoundDrawables(icon, null, null, null);
            }
        }
    }

    /**
     * Same left and right bounds as setMenuIcon, but the top is smallest_margin and the bottom is
     * iconArea times 1.25, truncated. Area 24, margin 4 and top 2 give bounds 4,2,24,30, a 20 by
     * 28 icon. No alpha is applied.
     */
    private void setMenuIconLarge(final TextView menuItem, @DrawableRes final int resId) {
        final int iconArea = (int) getResources().getDimension(R.dimen.menu_item_size);
        final int iconMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        final int iconMarginTop = (int) getResources().getDimension(R.dimen.smallest_margin);
        if (menuItem != null) {
            final Drawable icon = GraphicsUtils.getTintedDrawable(resId, R.color.order_history_header_text_color);
            if (icon != null) {
                icon.setBounds(iconMargin, iconMarginTop, iconArea, (int) (iconArea * 1.25));
                menuItem.setCompoundDrawables(icon, null, null, null);
            }
        }
    }

    /**
     * Analytics events are sent immediately. Each screen launch is posted 150 ms later on the main
     * looper, and closeDrawers runs synchronously after the switch, so the drawer starts closing
     * first. Every branch, including default, closes the drawer.
     */
    private void onNavItemClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.menu_header_clickable:
                    sendProfileEvent();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openAuthActivity, 150);
                    break;
                case R.id.nav_item_orders_history:
                    sendOrdersHistoryEvent();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openOrdersHistory, 150);
                    break;
                case R.id.nav_item_bundles_history:
                    // Bundles and news re-check their condition at tap time, so a stale tap on a
                    // row that should be hidden opens nothing.
                    if (hasBundlesAccess()) {
                        new Handler(Looper.getMainLooper()).postDelayed(this::openBundlesHistory, 150);
                    }
                    break;
                case R.id.nav_item_payment_methods:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openPaymentOptions, 150);
                    break;
                case R.id.nav_item_favorites_addresses:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openFavoriteAddresses, 150);
                    break;
                case R.id.nav_item_my_code:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openReferralCode, 150);
                    break;
                case R.id.nav_item_about_company:
                    sendCompaniesListEvent();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openCompanyScreen, 150);
                    break;
                case R.id.nav_item_about:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openAboutActivity, 150);
                    break;
                case R.id.nav_item_tariffs:
                    sendTariffsEvent();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openTariffs, 150);
                    break;
                case R.id.news_container:
                    if (newsItem.getVisibility() == View.VISIBLE) {
                        sendNewsEvent();
                        new Handler(Looper.getMainLooper()).postDelayed(this::openNews, 150);
                    }
                    break;
                case R.id.nav_item_settings:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openSettings, 150);
                    break;
                case R.id.nav_item_feedback:
                    new Handler(Looper.getMainLooper()).postDelayed(this::openFeedbacks, 150);
                    break;
                default:
                    break;
            }

            closeDrawers();
        }
    }

    /**
     * Logs the menu screen event and then opens the auth screen, which also serves taps on the
     * profile header.
     */
    private void openAuthActivity() {
        AnalyticsTracker.getInstance()
                .logMenuScreenOpened();
        AuthActivity.start(this);
    }

    /**
     * Only signed-in users produce the profile analytics event; the auth screen opens either way.
     */
    private void sendProfileEvent() {
        if (AuthManager.getInstance().hasStoredToken()) {
            AnalyticsTracker.getInstance().logEvent("on_menu_open_profile", new Bundle());
        }
    }

    private void openOrdersHistory() {
        AnalyticsTracker.getInstance()
                .logMenuScreenOpened();
        OrdersHistoryActivity.start(this);
    }

    private void openBundlesHistory() {
        BundlesHistoryActivity.start(this);
    }

    private void openAboutActivity() {
        AboutActivity.start(this);
    }

    private void openFavoriteAddresses() {
        AnalyticsTracker.getInstance()
                .logFavoriteAddressesOpened();
        FavoriteAddressActivity.start(this);
    }

    /**
     * A single matching section opens the company screen in select mode; otherwise the company
     * picker opens with the saved group.
     */
    private void openCompanyScreen() {
        AnalyticsTracker.getInstance()
                .logCompanyScreenOpened();

        if (GroupManager.getInstance().hasSingleMatchingSection()) {
            TaxiCompanyActivity.startSelectMode(this);
        } else {
            SelectVtmActivity.startWithSavedGroup(this);
        }
    }

    private void sendCompaniesListEvent() {
        AnalyticsTracker.getInstance().logEvent("on_menu_companies_list", new Bundle());
    }

    private void openTariffs() {
        AnalyticsTracker.getInstance().logTariffsOpened();
        TariffsActivity.start(this);
    }

    private void sendTariffsEvent() {
        AnalyticsTracker.getInstance().logEvent("on_menu_tariffs", new Bundle());
    }

    /**
     * Logs the news-opened event before launching the news screen with fixed arguments.
     */
    private void openNews() {
        AnalyticsTracker.getInstance().logNewsOpened();
        NewsActivity.launch(this, true, -1, -1, false);
    }

    private void sendNewsEvent() {
        AnalyticsTracker.getInstance().logEvent("on_menu_news", new Bundle());
    }

    private void openFeedbacks() {
        FeedbacksActivity.start(this);
    }

    /**
     * Sends two analytics records, the tracker's payment-options event and a named event, before
     * starting the screen.
     */
    private void openPaymentOptions() {
        AnalyticsTracker.getInstance()
                .logPaymentOptionsOpened();

        sendPaymentOptionsEvent();

        PaymentOptionsActivity.start(this);
    }

    private void sendPaymentOptionsEvent() {
        AnalyticsTracker.getInstance().logEvent("on_payment_options_opened_from_menu", new Bundle());
    }

    /**
     * Requires a registered account before consulting PaymentManager for the balance feature.
     */
    private boolean hasBalanceAccess() {
        if (!ClientInfoProvider.getInstance().isAccountRegistered()) {
            return false;
        }
        return PaymentManager.getInstance().isBalanceEnabled();
    }

    /**
     * Logs the referral-code event, then starts the sharing screen.
     */
    private void openReferralCode() {
        AnalyticsTracker.getInstance().logReferralCodeOpened();
        ReferralCodeSharingActivity.start(this, 1);
    }

    private void sendOrdersHistoryEvent() {
        AnalyticsTracker.getInstance().logEvent("on_menu_orders_history", new Bundle());
    }

    private void openSettings() {
        SettingsActivity.start(this);
    }

    /**
     * Empty hook for subclasses. It is called from openDrawer and from the listener's
     * onDrawerOpened.
     */
    protected void onMenuOpened() {
    }

    /**
     * Empty hook for subclasses, called when the drawer finishes closing.
     */
    protected void onMenuClosed() {
    }

    /**
     * Re-runs only setupDrawer, which rebinds the drawer views and replaces the listener. The
     * content layout and news subscription are left as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setupDrawer();
    }
}
