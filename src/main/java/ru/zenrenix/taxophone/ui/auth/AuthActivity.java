/*
 * Hosts the authorization flow. onCreate binds the layout views, builds the Dagger auth component
 * to inject the view and presenter, places the view in the container, attaches it, and wires the
 * top bar with this activity as its back callback. Lifecycle callbacks are forwarded to the
 * presenter, and photo, crop and SMS results are routed to it by request code. Both the system
 * back button and the top-bar callback use the view's display state to decide whether to step back
 * within the flow or leave for MainActivity. Launcher builds the start intent with the start_mode
 * flag.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import kotlin.jvm.internal.DefaultConstructorMarker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BaseActivity;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.di.component.DaggerAuthComponent;
import ru.zenrenix.taxophone.di2.AuthModule;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class AuthActivity extends BaseActivity implements BackCallback {
  public static final Launcher launcher = new Launcher(null);
@BindView(R.id.content_container)
  public ViewGroup container;
  @BindView(R.id.standard_top_bar)
  public TopBarView topBarView;
  public AuthMvpView view;
  public AuthPresenter presenter;



  public final ViewGroup getContainer() {
    return container;
  }

  public final AuthPresenter getPresenter() {
    return presenter;
  }

  public final TopBarView getTopBarView() {
    return topBarView;
  }

  public final AuthMvpView getView() {
    return view;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Uri uri;
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      // Only RESULT_OK results get this far. Code 846 expects a Bitmap in the "data" extra;
      // anything else, including a missing extra, is ignored.
      if (requestCode == 846) {
        Object photo = data != null && data.getExtras() != null ? data.getExtras().get("data") : null;
        if (photo instanceof Bitmap) {
          getPresenter().onPhotoTaken((Bitmap) photo);
        }
      } else if (requestCode == 847) {
        // For code 847 the URI is taken from the first available source: the result's data URI,
        // then its action string parsed as a URI, then the presenter's stored photo URI. If all
        // are absent, nothing is passed on.
        if (data != null && data.getData() != null) {
          AuthPresenter authPresenter = getPresenter();
          Uri photoUri = data.getData();
          authPresenter.onPhotoCropped(photoUri);
        } else {
          if (data != null && data.getAction() != null) {
            uri = Uri.parse(data.getAction());
          } else {
            uri = getPresenter().getPhotoUri();
          }
          if (uri != null) {
            getPresenter().onPhotoCropped(uri);
          }
        }
      } else if (requestCode == 845 && data != null && data.getData() != null) {
        // Code 845 hands the returned image URI to the presenter's crop step.
        AuthPresenter authPresenter = getPresenter();
        Uri avatarUri = data.getData();
        authPresenter.cropImage(avatarUri);
      } else if (requestCode == 848 && data != null) {
        // The key is the Play services SMS Retriever message extra. A null or empty message is
        // dropped.
        String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
        if (message != null && (message.length() > 0)) {
          getPresenter().onSmsReceived(message);
        }
      }
    }
  }

  @Override
  public void call() {
    // Back handling for the top-bar callback. In the three verification states it stays on this
    // screen: it steps back when canGoBack allows, and otherwise restarts the flow. In INPUT_INFO,
    // valid input is submitted instead of leaving. The screen is left only when
    // showDataLossDialogIfNeeded returns false; auth data is then reset, the pending request
    // cancelled and MainActivity started.
    switch (getView().getDisplayState()) {
      case CHECK_CODE:
      case CHECK_MAIL:
      case MAIL_CONFIRMED:
        if (getPresenter().canGoBack()) {
          getPresenter().goToPreviousStep();
          return;
        } else {
          getPresenter().goBackToStart();
          return;
        }
      case INPUT_INFO:
        if (!getPresenter().hasValidInput()) {
          if (getPresenter().showDataLossDialogIfNeeded()) {
            return;
          }
          getPresenter().resetAuthData();
          getPresenter().cancelPendingAuth();
          break;
        } else {
          getPresenter().submitInput();
          return;
        }
      default:
        if (getPresenter().showDataLossDialogIfNeeded()) {
          return;
        } else {
          getPresenter().resetAuthData();
          getPresenter().cancelPendingAuth();
          break;
        }
    }
    MainActivity.start(this);
    // This goes to the base back handling, so the switch above does not run again.
    super.onBackPressed();
  }

  public void initDependencies() {
    DaggerAuthComponent.AuthComponentBuilder builder = DaggerAuthComponent.builder();
    builder.setAuthModule(new AuthModule(this));
    builder.build()
        .inject(this);
  }

  @Override
  public void onBackPressed() {
    // Makes the same decisions as call. The difference is that leaving from INPUT_INFO with
    // invalid input first calls onClientInfoLoading(true). Reset and cancel run after the switch
    // for both leaving paths.
    switch (getView().getDisplayState()) {
      case CHECK_CODE:
      case CHECK_MAIL:
      case MAIL_CONFIRMED:
        if (getPresenter().canGoBack()) {
          getPresenter().goToPreviousStep();
          return;
        } else {
          getPresenter().goBackToStart();
          return;
        }
      case INPUT_INFO:
        if (!getPresenter().hasValidInput()) {
          if (getPresenter().showDataLossDialogIfNeeded()) {
            return;
          }
          getPresenter().onClientInfoLoading(true);
          break;
        } else {
          getPresenter().submitInput();
          return;
        }
      default:
        if (getPresenter().showDataLossDialogIfNeeded()) {
          return;
        } else {
          break;
        }
    }
    getPresenter().resetAuthData();
    getPresenter().cancelPendingAuth();
    MainActivity.start(this);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters. Views must be bound and dependencies injected before setContainerContent uses
    // container and view. The view must be attached before onViewReady and setupTopBar.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tariffs);
    ButterKnife.bind(this);
    initDependencies();
    setContainerContent(getContainer().getId(), (View) view);
    presenter.attachView(view);
    presenter.onViewReady();
    presenter.setupTopBar(getTopBarView(), this);
    applyStartMode(getIntent().getExtras());
  }

  @Override
  protected void onDestroy() {
    presenter.onClientInfoLoading(false);
    presenter.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    presenter.onStop();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume restarts the presenter, starts SMS retrieval again and logs a screen view;
    // onPause calls onStop to match.
    presenter.onStart();
    presenter.startSmsRetriever();
    startNavigation();
  }

  private void applyStartMode(Bundle bundle) {
    // A null extras bundle leaves the presenter's start mode untouched. A bundle without the key
    // passes false, which is the getBoolean default.
    if (bundle != null) {
      presenter.setStartMode(bundle.getBoolean("start_mode"));
    }
  }

  private void startNavigation() {
    presenter.provideAnalytics().logScreen(this, ActivityNames.authActivity, AuthActivity.class, new Bundle());
  }

  public static final class Launcher {
    private Launcher() {
    }

    public Launcher(DefaultConstructorMarker marker) {
      this();
    }

    public static void startDefault(Launcher launcher, Context context, boolean startMode, int defaults, Object marker) {
      // Bit 2 of defaults forces startMode to false: startDefault(l, ctx, true, 2, null) launches
      // with false, while defaults 0 keeps true.
      if ((defaults & 2) != 0) {
        startMode = false;
      }
      launcher.launch(context, startMode);
    }

    public final void launch(Context context, boolean startMode) {
      Intent intent = new Intent(context, AuthActivity.class);
      intent.putExtra("start_mode", startMode);
      if (context != null) {
        context.startActivity(intent);
      }
    }

    public final void start(Context context) {
      startDefault(this, context, false, 2, null);
    }
  }

  /**
   * Always launches with start_mode false; startWithMode is the way to pass true.
   */
  public static final void start(Context context) {
    launcher.start(context);
  }

  public static final void startWithMode(Context context, boolean startMode) {
    launcher.launch(context, startMode);
  }
}
