/*
 * Contract between the auth presenter and the screen that shows it. The presenter drives the
 * screen through progress toggles, a display state it can set and read back, top bar setup, and
 * prompts (text, name, email, code, steps, buttons, timers) that each take a Kotlin function the
 * view invokes later. Phone input flows the other way, through a subject the presenter subscribes
 * to. The nested Defaults class supplies a default for the progress mode of setCommonLoadProgress
 * when a caller omits it.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.mvp.base.BackCallback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthMvpView {

    /**
     * Phone input stream; as an RxJava PublishSubject it only delivers values emitted after a
     * subscriber attaches, so earlier input is not replayed.
     */
    PublishSubject<String> getPhoneInputObservable();
    void setUpdateProfileButtonState(boolean isEnabled);
    void setNextRequestProgressState(boolean isVisible);
    void setProfileUpdateProgressState(boolean isVisible);
    void setConfirmationCode(String code);
    void setStartAuthProgressState(boolean isVisible);
    void setTopBarTitle(String topBarTitle);
    /**
     * Callers that want the default mode go through Defaults.setCommonLoadProgress, which
     * substitutes NONE.
     */
    void setCommonLoadProgress(boolean isLoading, AuthView.ProgressBarMode mode);
    void hideProgress();
    void showErrorMessage(String message);
    void setDisplayState(AuthView.DisplayState displayState);
    void setupTopBar(TopBarView topBarView, int titleResId, BackCallback backCallback);
    void setTopBarButton(TopBarView topBarView, int resId, BackCallback backCallback, TopBarView.ActionClickListener actionClickListener);
    void showTextInput(String hint, Function1<? super String, Unit> callback);
    void showIcon(Drawable iconDrawable, Function0<Unit> callback);
    void showNameInput(String hint, Function1<? super String, Unit> callback);
    void showEmailInput(String hint, boolean enabled, Function1<? super String, Unit> callback);
    void showPhoneError(String hint, boolean enabled, Function1<? super String, Unit> callback);
    void showStep(int title, boolean showNextButton, Function0<Unit> callback);
    void showAvatar(Bitmap bitmap, Function0<Unit> callback);
    void showStepButton(int buttonTitle, boolean enabled, Function0<Unit> callback);
    void showAcceptCheckBox();
    void showResendTimer(int resId, boolean typingEnabled, Function0<Unit> callback);
    void showMessage(String message);
    void setBackPressListener(Function1<? super Boolean, Unit> callback);
    void showCodeError(boolean isError, boolean nextRequestEnabled);

    void showConfirmDialog(String message, Function0<Unit> callback);

    void showCodeInput(String phone, int codeLength, String hint, Function1<? super String, Unit> callback);

    void setCodeBackground(Function1<? super String, Unit> callback, Drawable drawable);

    void showCodeInput();

    void clearError();

    /**
     * Reads back the state last applied through setDisplayState, letting the presenter branch on
     * what the screen currently shows.
     */
    AuthView.DisplayState getDisplayState();

    void showButton(int resId, Function0<Unit> callback);

    void setCodeSendMessage(String message);

    void setTimeToNextRequest(String seconds);

    void setCodeInputButtonsState(boolean state);

    void showPhoneVerification(String phone, int codeLength, String hint, Function1<? super String, Unit> callback, String errorText);

    void setMailConfirmedButtonState(boolean state);

    void setLoading(boolean loading);

    /**
     * Holds the default-argument bridge for setCommonLoadProgress in the Kotlin style, where a bit
     * mask marks which arguments were omitted.
     */
    final class Defaults {

        /**
         * The handler slot must be null, otherwise the call throws. With mask 2 (or any mask with
         * that bit set, such as 3) the passed mode is replaced by NONE; with mask 0 the caller's
         * mode is kept. The view's own method is then called either way.
         */
        public static void setCommonLoadProgress(AuthMvpView view, boolean isLoading, AuthView.ProgressBarMode mode, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            // Bit value 2 stands for the second defaultable argument, mode; isLoading has no
            // default.
            if ((mask & 2) != 0) {
                mode = AuthView.ProgressBarMode.NONE;
            }
            view.setCommonLoadProgress(isLoading, mode);
        }

    }
}
