/*
 * Several of these queries steer AuthActivity's back handling. A true result from
 * showDataLossDialogIfNeeded stops the screen from being left, canGoBack chooses between
 * goToPreviousStep and goBackToStart, and hasValidInput chooses submitInput over leaving.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.mvp.base.BasePresenter;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Contract driven by AuthActivity: lifecycle hooks, back-navigation checks, and results from
 * camera, gallery and SMS; AuthPresenter2 implements it.
 */
public interface AuthPresenter extends BasePresenter<AuthMvpView> {
    AnalyticsTracker provideAnalytics();
    /**
     * AuthActivity falls back to this for a crop result whose intent has neither data nor action;
     * a null return means nothing is passed on.
     */
    Uri getPhotoUri();
    boolean canGoBack();
    void cancelPendingAuth();
    void goBackToStart();
    void goToPreviousStep();
    boolean showDataLossDialogIfNeeded();
    boolean hasValidInput();
    void startSmsRetriever();
    void cropImage(Uri uri);
    void onPhotoTaken(Bitmap bitmap);
    void onPhotoCropped(Uri uri);
    void onSmsReceived(String str);
    void resetAuthData();
    /**
     * AuthActivity passes true when leaving from invalid input through the system back button, and
     * false in onDestroy.
     */
    void onClientInfoLoading(boolean z);
    void setStartMode(boolean z);
    void submitInput();

    void setupTopBar(TopBarView topBarView, BackCallback backCallback);

    void injectDependencies();
    void onViewReady();
    boolean isUserAuthorized();
    boolean isAuthSkippable();
    void onBackClick();
    void showDisplayState(AuthView.DisplayState state);
    void showInputInfo();
    void showCodeScreen();
    void showMailCheckScreen();
    void showMailConfirmedScreen();
    void showProfile();
    void showUnauthorizedAccessDialog();
}
