/*
 * Presenter for a settings screen that fills a SettingsScreen with rows for city, language,
 * location permission, push notifications and mail subscription, each paired with a callback built
 * here that the view invokes when the user acts. Its collaborators are public fields, and
 * injectDependencies, called from the constructor, hands the presenter to the application's
 * injector component to fill them. attachView must run before resume, refresh results or
 * showError, since they all call into the view. Profile updates and client reloads run as RxJava
 * chains on the io scheduler, deliver on the main thread, and are held in one CompositeDisposable
 * that dispose releases.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import io.reactivex.SingleSource;

import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;

public final class SettingsPresenter2 implements SettingsPresenter {

	/**
	 * Collaborators filled in after construction; the getters return them as they are, so one left
	 * null fails with a NullPointerException at its first use.
	 */
	public AnalyticsTracker analyticsProvider;
	public AuthManager authProvider;
	public ClientInfoProvider clientProvider;
	public LocaleProvider localeProvider;
	public Logger loggingProvider;
	public PushManager pushProvider;
	public TaxiCompanyProvider settingsProvider;
	public GroupManager vtmGroupProvider;
	private final Context context;
	/**
	 * Collects the subscriptions from updateProfile and refresh so dispose can cancel them
	 * together.
	 */
	private final io.reactivex.disposables.CompositeDisposable disposables;
	/**
	 * Null until attachView; resume, showError and refreshView dereference it.
	 */
	private SettingsScreen view;

	public SettingsPresenter2(Context context) {
		this.context = context;
		this.disposables = new io.reactivex.disposables.CompositeDisposable();
		injectDependencies();
	}

	/**
	 * Reads the e-mail of the current client info; a null client or a null or empty e-mail gives
	 * false.
	 */
	private final boolean hasPhone() {
		ClientInfo client = getClientProvider().getClientInfo();
		CharSequence email = client == null ? null : client.getEmail();
		return email != null && email.length() > 0;
	}

	/**
	 * Subtitle for the city row: the current crew's name, or an empty string when there is no crew
	 * or it has no name.
	 */
	private final String getCityName() {
		VtmCrew crew = getVtmGroupProvider().getCurrentCrew();
		if (crew == null) return "";
		String cityName = crew.getName();
		return cityName == null ? "" : cityName;
	}

	/**
	 * Uses the locale's display language in the device default locale with its first letter
	 * upper-cased, so a lower-case result such as "français" becomes "Français"; a null locale
	 * gives an empty string.
	 */
	private final String getLanguageName() {
		String language;
		Locale locale = getLocaleProvider().getLocale();
		String displayLanguage = locale == null ? null : locale.getDisplayLanguage();
		return (displayLanguage == null || (language = StringsKt.capitalize(displayLanguage)) == null) ? "" : language;
	}

	/**
	 * True only when the client has a non-empty e-mail and mailing is enabled; this is the checked
	 * state passed to the mail row.
	 */
	private final boolean isPhoneConfirmed() {
		ClientInfo client = getClientProvider().getClientInfo();
		CharSequence email = client == null ? null : client.getEmail();
		boolean hasEmail = email != null && email.length() > 0;

		boolean mailingEnabled = client == null ? false : client.isMailingEnabled();

		return hasEmail && mailingEnabled;
	}

	/**
	 * Both fine and coarse location must be granted; 0 is PackageManager.PERMISSION_GRANTED.
	 */
	private final boolean hasLocationPermission() {
		return androidx.core.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0
			&& androidx.core.content.ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") == 0;
	}

	private final boolean isPushEnabled() {
		return getPushProvider().isPushNotificationsAvailable();
	}

	/**
	 * The city row callback logs the cities-list event and a city-changed event, then starts
	 * SelectCityActivity from the presenter's context.
	 */
	private final kotlin.jvm.functions.Function0<kotlin.Unit> makeCityAction() {
		return () -> {
			callCitiesMenu(SettingsPresenter2.this);
			getAnalyticsProvider().logCityChanged();
			SelectCityActivity.startFromLaunch(getContext(SettingsPresenter2.this));
			return kotlin.Unit.INSTANCE;
		};
	}

	private final kotlin.jvm.functions.Function0<kotlin.Unit> makeLanguageAction() {
		return () -> {
			callLanguagesMenu(SettingsPresenter2.this);
			getAnalyticsProvider().logLanguageChanged();
			SelectLangActivity.start(getContext(SettingsPresenter2.this));
			return kotlin.Unit.INSTANCE;
		};
	}

	/**
	 * The switch value is ignored, so turning it on or off opens the same screen.
	 */
	private final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> makeLocationAction() {
		return value -> {
			// Opens the system settings of this application to manage location permissions
			try {
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", getContext(SettingsPresenter2.this).getPackageName(), null));
				getContext(SettingsPresenter2.this).startActivity(intent);
				getAnalyticsProvider().logEvent("on_nav_change", new Bundle());
			} catch (Exception e2) {
				// If starting the settings screen throws, the error is logged and a short toast is
				// shown instead of letting the callback fail.
				getLoggingProvider().logException(e2);
				Toast.makeText(getContext(SettingsPresenter2.this), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
			}
			return kotlin.Unit.INSTANCE;
		};
	}

	/**
	 * Passes the new switch value straight to the push manager, then logs the change.
	 */
	private final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> makePushAction() {
		return value -> {
			getPushProvider().setPushNotificationsAvailable(value);
			getAnalyticsProvider().logEvent("on_push_change", new Bundle());
			return kotlin.Unit.INSTANCE;
		};
	}

	/**
	 * Mail switch callback; value is the requested subscription state passed on to the profile
	 * update.
	 */
	private final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> makeMailAction() {
		return value -> {
			String userName = getAuthProvider().getUserName();
			CharSequence userPhone = getAuthProvider().getPhone();
			String userEmail = getClientProvider().getEmail();

			// The profile is only updated when name, phone and e-mail are all filled in
			if (userName.length() > 0 && userPhone.length() > 0 && userEmail != null && userEmail.length() > 0) {
				SettingsPresenter2 presenter = SettingsPresenter2.this;
				ClientInfo client = presenter.getClientProvider().getClientInfo();
				// The phone sent comes from the stored client info rather than the auth manager
				// value checked above, and is null when no client info is loaded.
				SettingsPresenter2.callUpdateProfile(presenter, userName, client == null ? null : client.getPhone(), userEmail, value);
				getAnalyticsProvider().logEvent("on_mail_change", new Bundle());
			} else {
				// When any field is empty no update is started; the toast is the only feedback.
				Toast.makeText(getContext(SettingsPresenter2.this), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
			}
			return kotlin.Unit.INSTANCE;
		};
	}

	private final boolean isVtmGroupEnabled() {
		return getVtmGroupProvider().isEnabled();
	}

	private final void sendCitiesListEvent() {
		getAnalyticsProvider().logEvent("on_menu_cities_list", new Bundle());
	}

	private final void sendLanguagesListEvent() {
		getAnalyticsProvider().logEvent("on_menu_languages_list", new Bundle());
	}

	/**
	 * Sends the update, then reloads client info whatever boolean it returned; both steps run on
	 * the io scheduler and the result lands on the main thread, where onProfileUpdated redraws the
	 * mail row and onProfileUpdateError reports the failure.
	 */
	private final void updateProfile(final String userName, final String userPhone, final String userEmail, final boolean isSubscribed) {
		io.reactivex.disposables.Disposable subscribe = getClientProvider().updateProfile(userName, userPhone, userEmail, isSubscribed)
				.flatMap(success -> reloadClient(this, success))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(clients -> onProfileUpdated(this, clients), error -> onProfileUpdateError(this, error));
		// Kept so dispose can cancel an update still in flight.
		this.disposables.add(subscribe);
	}

	private final boolean isNotAuthorized() {
		return !getAuthProvider().isAuthorized();
	}

	/**
	 * A null error skips logging and the toast, but the mail row is redrawn from the current
	 * client info in every case.
	 */
	private final void showError(Throwable error) {
		if (error != null) {
			getLoggingProvider().logException(error);
			Toast.makeText(this.context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
		}
		view.showMailInfo(makeMailAction(), isPhoneConfirmed(), !isNotAuthorized(), hasPhone());
	}

	/**
	 * Redraws only the mail row, and only once client info is loaded; otherwise the view is left
	 * as it is.
	 */
	private final void refreshView() {
		if (getClientProvider().getClientInfo() != null) view.showMailInfo(makeMailAction(), isPhoneConfirmed(), !isNotAuthorized(), hasPhone());
	}

	@Override
	public void attachView(SettingsScreen view) {
		this.view = view;
	}

	public final AnalyticsTracker getAnalyticsProvider() {
		return this.analyticsProvider;
	}

	public final AuthManager getAuthProvider() {
		return this.authProvider;
	}

	public final ClientInfoProvider getClientProvider() {
		return this.clientProvider;
	}

	/**
	 * Static accessor the callbacks use to reach the private context.
	 */
	public static final Context getContext(SettingsPresenter2 presenter) {
		return presenter.context;
	}

	public final LocaleProvider getLocaleProvider() {
		return this.localeProvider;
	}

	public final Logger getLoggingProvider() {
		return this.loggingProvider;
	}

	public final PushManager getPushProvider() {
		return this.pushProvider;
	}

	public final GroupManager getVtmGroupProvider() {
		return this.vtmGroupProvider;
	}

	/**
	 * Runs from the constructor, so the fields can be set before any other method reads them.
	 */
	public void injectDependencies() {
		TaxophoneApplication.Companion.getApplication().getInjector().getComponent().injectSettings(this);
	}

	/**
	 * The router exposed through the interface is the analytics tracker itself.
	 */
	@Override
	public AnalyticsTracker getRouter() {
		return getAnalyticsProvider();
	}

	/**
	 * Fills every row with current values and new callback instances on each call; the city row's
	 * flag comes from the group manager's enabled state.
	 */
	@Override
	public void resume() {
		this.view.setChangeCityTitle(R.string.settings_view_change_city_title);
		this.view.setChangeCitySubtitle(getCityName());
		this.view.showChangeCity(makeCityAction(), isVtmGroupEnabled());
		this.view.setChangeLanguageTitle(R.string.settings_view_change_language_title);
		this.view.setChangeLanguageSubtitle(getLanguageName());
		this.view.showChangeLanguage(makeLanguageAction());
		this.view.showNavigation(makeLocationAction(), hasLocationPermission());
		this.view.showPushInfo(makePushAction(), isPushEnabled());
		this.view.showMailInfo(makeMailAction(), isPhoneConfirmed(), !isNotAuthorized(), hasPhone());
	}

	/**
	 * Reloads the client info, so the mail switch shows the stored subscription; a failed load is
	 * only logged.
	 */
	@Override
	public void refresh() {
		this.disposables.add(getClientProvider().loadClientInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(clients -> onProfileUpdated(this, clients), error -> getLoggingProvider().logException(error)));
	}

	/**
	 * Only records that the screen was opened; the rows are filled by resume.
	 */
	@Override
	public void initialize() {
		getAnalyticsProvider().logEvent("on_settings_open", new Bundle());
	}

	/**
	 * Subscriptions are not touched here; they live until dispose.
	 */
	@Override
	public void onStop() {
	}

	@Override
	public void dispose() {
		// The guard makes a repeated call a no-op; once disposed, the CompositeDisposable disposes
		// anything added later at once, so later refresh or update calls deliver nothing.
		if (!this.disposables.isDisposed()) this.disposables.dispose();
	}

	/**
	 * Static bridge the city callback uses to reach the private event method.
	 */
	public static final void callCitiesMenu(SettingsPresenter2 presenter) {
		presenter.sendCitiesListEvent();
	}

	public static final void callLanguagesMenu(SettingsPresenter2 presenter) {
		presenter.sendLanguagesListEvent();
	}

	/**
	 * The boolean from the update is ignored; the chain always continues with a fresh load.
	 */
	private static final SingleSource<List<ClientInfo>> reloadClient(SettingsPresenter2 presenter, Boolean it) {
		return presenter.getClientProvider().loadClientInfo();
	}

	/**
	 * The loaded list is ignored; refreshView rereads the client provider instead.
	 */
	private static final void onProfileUpdated(SettingsPresenter2 presenter, List it) {
		presenter.refreshView();
	}

	/**
	 * Forwards a failed update or reload to showError, which still redraws the mail row.
	 */
	private static final void onProfileUpdateError(SettingsPresenter2 presenter, Throwable error) {
		presenter.showError(error);
	}

	public static final void callUpdateProfile(SettingsPresenter2 presenter, String userName, String userPhone, String userEmail, boolean isSubscribed) {
		presenter.updateProfile(userName, userPhone, userEmail, isSubscribed);
	}
}
