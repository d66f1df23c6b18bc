/*
 * Drives the about screen. The constructor fills the provider fields through the application's
 * injector component, and attachView stores the view. init then gives the view four click actions,
 * two flags and the version label, so attachView must come first. Each action is a zero-argument
 * Kotlin function object that uses the outer presenter's providers and context: it opens the
 * guides or the privacy policy, copies the active section's service code, or opens an external
 * terms page in a browser. start logs the screen-open event, and onDestroy clears Glide's memory
 * cache.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.guides.GuidesProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.utils.ClipboardUtils;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyPolicyActivity;

public final class AboutPresenterImpl implements AboutPresenter {
   /**
   * Контекст для открытия Activity
   */
  private final Context context;

  /**
   * Compiled on the first getVersionPattern call and then reused by this presenter. The default
   * Kotlin lazy is synchronized, so concurrent first calls still build only one Regex.
   */
  private final Lazy<Regex> versionPattern = LazyKt.lazy(VersionPatternFactory.INSTANCE);

  /**
   * Интерфейс view
   */
  private AboutViewContract view;

  /**
   * Public, like the other provider fields, so that AboutPresenterInjector's static setters can
   * assign it. The methods below dereference these fields without null checks.
   */
  public GuidesProvider guidesProvider;

  public Logger loggingProvider;

  /**
   * Трекер аналитики
   */
  public AnalyticsTracker analyticsProvider;

  public GroupManager vtmGroupProvider;

  /**
   * Объект для получения параметров таксопарка
   */
  public TaxiCompanyProvider taxiCompanyProvider;

  public AboutPresenterImpl(Context context) {
    this.context = context;
    injectDependencies();
  }

  public static final Context getContext(AboutPresenterImpl presenter) {
    return presenter.context;
  }

  public final AnalyticsTracker getAnalyticsProvider() {
    return analyticsProvider;
  }

  public final GuidesProvider getGuidesProvider() {
    return guidesProvider;
  }

  public final Logger getLoggingProvider() {
    return loggingProvider;
  }

  public final TaxiCompanyProvider getTaxiCompanyProvider() {
    return taxiCompanyProvider;
  }

  public final GroupManager getVtmGroupProvider() {
    return vtmGroupProvider;
  }

  /**
   * Подключение зависимостей
   */
  public void injectDependencies() {
    // Runs from the constructor, before any caller can reach init or start, both of which read the
    // providers.
    TaxophoneApplication.Companion.getApplication()
        .getInjector()
        .getComponent()
        .injectAbout(this);
  }

  @Override public AnalyticsTracker getNavigator() {
    return analyticsProvider;
  }

  @Override public void attachView(AboutViewContract view) {
    this.view = view;
  }

  private boolean isGuidesEnabled() {
    return guidesProvider.isEnabled();
  }

  @Override
  public void init() {
    // Reads view without a null check, so attachView must already have been called. The two
    // booleans come from the guides provider and from the current map-provider setting.
    view.setupItems(
        createPrivacyPolicyAction(),
        createPersonalDataAction(),
        createGuidesAction(),
        isGuidesEnabled(),
        createTermsAction(),
        isYandexMaps());

    view.setTaxophoneVersion(buildVersionText());
  }

  private boolean isYandexMaps() {
    return MapSettings.MapProvider.YANDEX == MapSettings.getInstance()
        .getMapProvider();
  }

  private String buildVersionText() {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      String version = pInfo.versionName;

      Regex versionPattern = getVersionPattern();
      // The search starts at index 0.
      MatchResult result = versionPattern.find(version, 0);

      // Example: versionName "4.12.1 (305)" matches "4.12.1", which is inserted into the
      // about_view_version_fmt string. A name that does not start with a digit or dot, such as
      // "dev-4.12", has no match, so the label is empty.
      if (result != null) {
        String format = context.getText(R.string.about_view_version_fmt).toString();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        return String.format(format, result.getValue());
      }

      return "";
    } catch (Throwable th) {
      // Rethrows any failure unchanged and unwrapped, including the checked NameNotFoundException
      // from getPackageInfo.
      throw sneakyThrow(th);
    }
  }

  private Regex getVersionPattern() {
    return versionPattern.getValue();
  }

  private Function0<Unit> createGuidesAction() {
    return new GuidesAction();
  }

  private Function0<Unit> createPrivacyPolicyAction() {
    return new PrivacyPolicyAction();
  }

  private Function0<Unit> createPersonalDataAction() {
    return new PersonalDataAction();
  }

  private Function0<Unit> createTermsAction() {
    return new TermsAction();
  }

  /**
   * Glide.get returns the app-wide Glide instance, so this clears the whole in-memory image cache,
   * not only this screen's images.
   */
  @Override public void onDestroy() {
    Glide.get(context)
        .clearMemory();
  }

  @Override public void onEnter() {}

  @Override public void start() {
    Bundle bundle = new Bundle();

    analyticsProvider.logEvent("on_about_open", bundle);
  }

  /**
   * Пробрасывает проверяемое исключение без объявления его в throws
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Extends Lambda with arity 0 and implements Function0, so the view can call it as a Kotlin ()
   * -> Unit. invoke delegates to run and returns Unit.INSTANCE. The other three actions follow the
   * same pattern.
   */
  private final class GuidesAction extends Lambda<Unit> implements Function0<Unit> {
    GuidesAction() {
      super(0);
    }

    @Override
    public Unit invoke() {
      run();
      return Unit.INSTANCE;
    }

    public void run() {
      analyticsProvider.logGuidesOpened();

      GuidesActivity.start(getContext(AboutPresenterImpl.this), false);
    }
  }

  private final class PrivacyPolicyAction extends Lambda<Unit> implements Function0<Unit> {
    PrivacyPolicyAction() {
      super(0);
    }

    @Override
    public Unit invoke() {
      run();
      return Unit.INSTANCE;
    }

    public void run() {
      PrivacyPolicyActivity.start(getContext(AboutPresenterImpl.this));
    }
  }

  private final class PersonalDataAction extends Lambda<Unit> implements Function0<Unit> {
    PersonalDataAction() {
      super(0);
    }

    @Override
    public Unit invoke() {
      run();
      return Unit.INSTANCE;
    }

    public void run() {
      // Copies only when an active section exists and its cached company details hold a non-empty
      // service code; an empty string, for example, skips the clipboard. The analytics event below
      // is logged in every case.
      TmKeyInfo info = vtmGroupProvider.findActiveSection();

      if (info != null) {
        String serviceCode = taxiCompanyProvider.getCachedEntry(info).getDetails().getServiceCode();
        if (serviceCode != null) {
          if ((serviceCode.length() > 0 ? 1 : 0) != 0) {
            ClipboardUtils.INSTANCE.copyText(getContext(AboutPresenterImpl.this), serviceCode);
          }
        }
      }

      Bundle bundle = new Bundle();
      analyticsProvider.logEvent("on_personal_data_request", bundle);
    }
  }

  private final class TermsAction extends Lambda<Unit> implements Function0<Unit> {
    TermsAction() {
      super(0);
    }

    @Override
    public Unit invoke() {
      run();
      return Unit.INSTANCE;
    }

    public void run() {
      try {
        // If no installed app resolves the intent, nothing happens and no message appears. The
        // toast is shown only when an exception is thrown.
        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://yandex.ru/legal/maps_termsofuse/"));

        PackageManager packageManager = getContext(AboutPresenterImpl.this).getPackageManager();

        if (browserIntent.resolveActivity(packageManager) != null) {
          getContext(AboutPresenterImpl.this).startActivity(browserIntent);
        }
      } catch (Exception ex) {
        loggingProvider.logException(ex);
        Toast.makeText(getContext(AboutPresenterImpl.this),
            R.string.dialog_about_unable_to_cancel_order_title,
            Toast.LENGTH_SHORT)
            .show();
      }
    }
  }
}
