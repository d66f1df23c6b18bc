package ru.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.net.Uri;

import ru.zenrenix.taxophone.common.base.BackCallback;
import ru.zenrenix.taxophone.common.base.BasePresenter;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Contract driven by AuthActivity: lifecycle hooks, back-navigation checks, and results from
 * camera, gallery and SMS.
 */
public interface AuthPresenter extends BasePresenter<AuthMvpView> {
    AnalyticsTracker getAnalyticsProvider();
    /**
     * Fallback URI used when a gallery result has neither a data URI nor an action.
     */
    Uri getPendingUri();
    boolean canGoBack();
    void clearInputs();
    void goBackToStart();
    void goToPreviousStep();
    /**
     * While this is true, both back paths stay on the screen.
     */
    boolean hasPendingAction();
    boolean hasValidInput();
    void onActivityPaused();
    void onActivityResumed();
    void onAvatarUriReceived(Uri uri);
    void onPhotoTaken(Bitmap bitmap);
    void onPhotoUriSelected(Uri uri);
    /**
     * Receives only non-empty SMS text.
     */
    void onSmsReceived(String str);
    void onStart();
    void resetFlow();
    void setProgressVisible(boolean z);
    void setStartMode(boolean z);
    void submitInput();

    void bindTopBar(TopBarView topBarView, BackCallback backCallback);

}
