/*
 * Holds the app's authentication state as one lazily created instance and puts the auth backend,
 * local storage, config and referral store behind one API. The RxJava methods build Singles whose
 * backend work runs on subscription. startAuthorization checks the saved phone and falls back to
 * signInCore. signIn gates code confirmation on the resend timer. The sign-up and sign-in paths
 * turn integer backend results into booleans or errors, and the private request helpers pass the
 * phone through encrypt before each backend call. A shared BehaviorSubject marks when
 * authorization has finished, and most other public methods forward to storage or config or are
 * aliases.
 */
package ru.zenrenix.taxophone.auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.events.FirebaseTracker;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.core.analytics.events.referrer.InstallReferrerInfo;
import ru.zenrenix.taxophone.c.c.auth.AuthApiClient;
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer;
import ru.zenrenix.taxophone.c.c.auth.PhoneUtils;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.news.NewsRepository;
import ru.zenrenix.taxophone.push.PushManager;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthConfig;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthStorage;
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.ReferralManager;

/**
 * A single shared instance. Most referral-related calls below act only when
 * FirebaseTracker.getInstance() returns non-null, and otherwise do nothing or return a fixed
 * value.
 */
public class AuthManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands a partly built instance to
     * another thread.
     */
    private static volatile AuthManager instance;

    private final PhoneUtils crypto;
    private final AuthApiClient authApi;
    private final ReferralManager dataStore;
    private final FirebaseAuth firebaseAuth;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AuthCodeTimer attempts;
    private boolean authenticated;
    private boolean initialized;
    /**
     * Replaced by resetStateSubject, so code that kept an earlier reference from getStateSubject
     * does not see completions of the new subject.
     */
    private io.reactivex.subjects.BehaviorSubject stateSubject;

    /**
     * Every collaborator is created once here, and FirebaseAuth.getInstance() needs Firebase to be
     * initialized before the first getInstance call.
     */
    private AuthManager() {
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        authApi = new AuthApiClient();
        attempts = new AuthCodeTimer();
        crypto = new PhoneUtils();
        firebaseAuth = FirebaseAuth.getInstance();
        dataStore = new ReferralManager();
    }

    @Deprecated
    public static AuthManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check, under the
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }

    public io.reactivex.subjects.BehaviorSubject getStateSubject() {
        return stateSubject;
    }

    /**
     * Lets a new authorization flow start after completion; getHasPendingAuth reports true again
     * until this fresh subject completes.
     */
    public void resetStateSubject() {
        stateSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    public String encryptValue(String source) {
        return crypto.takeLastDigits(encrypt(source));
    }

    /**
     * needsLogin and canSkipLogin both require that no token is stored and differ only on the
     * mandatory-registration flag, so at most one is true, and both are false once a token exists.
     */
    public boolean needsLogin() {
        return !hasStoredToken() && AuthConfig.isMandatoryRegistration();
    }

    public boolean canSkipLogin() {
        return !hasStoredToken() && !AuthConfig.isMandatoryRegistration();
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so either means nothing is stored.
     */
    public boolean hasStoredToken() {
        return !TextUtils.isEmpty(getPhoneNumber());
    }

    public String getStoredLogin() {
        return AuthStorage.getUserName();
    }

    public void clearAuthData() {
        AuthStorage.clearUserName();
    }

    public boolean isNotConfirmed() {
        // True unless fast auth verification is disabled in config; isSmsConfirmationEnabled
        // returns the same value.
        return !AuthConfig.isFastAuthVerifyDisabled();
    }

    public boolean hasToken() {
        return dataStore.getMailConfirmedUri() != null;
    }

    public String getStoredPhone() {
        return dataStore.getProcessedCode();
    }

    public void clearPrefs() {
        AuthStorage.clearPhoneNumber();
    }

    public void clearStoredCache() {
        AuthStorage.clearAuthToken();
    }

    public void clearCredentials() {
        AuthStorage.clearTempAuth();
    }

    public String getStoredEmail() {
        return AuthStorage.getTempAuthToken();
    }

    public String getLockMessage() {
        return attempts.getRemainingTimeText();
    }

    public String getRawPhone() {
        return AuthConfig.getPhoneMask();
    }

    public boolean isRegistrationPending() {
        // Needs a stored token and the config flag together, and isProfileExitAllowed is its
        // negation.
        return hasStoredToken() && AuthConfig.isPhoneMissingForAuth();
    }

    public String decryptPhone() {
        return crypto.trimAfterParen(getRawPhone());
    }

    public void saveEmail(String code) {
        // A null or empty code is ignored, leaving any earlier stored value in place.
        if (code != null && !code.isEmpty()) {
            AuthStorage.setTempAuth(code);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public Long getLockTime() {
        return attempts.getElapsedSeconds();
    }

    public boolean isLocked() {
        return attempts.isResendBlocked();
    }

    public void refreshToken() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.incrementRunCounter();
        }
    }

    public void cancelRequests() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.markFirstRunExists();
        }
    }

    public String getPhoneNumber() {
        return AuthStorage.getAuthToken();
    }

    public void markInitialized() {
        initialized = true;
    }

    /**
     * Counts how many digits the phone still lacks compared with the configured mask.
     */
    public int getExtraDigitsCount(String phone) {
        String mask = getRawPhone();
        String regexp = PhoneUtils.HASH.toString();
        if (!TextUtils.isEmpty(mask) && !TextUtils.isEmpty(regexp)) {
            // Keeps digits and the characters of PhoneUtils.HASH from the mask, each counted as
            // one phone position; for example, a mask keeping 11 such characters against a phone
            // with 7 digits gives 4.
            int actualLength = mask.replaceAll("[^0-9" + regexp + "]", "").length();
            // phone must not be null, since replaceAll is called on it.
            int phoneLength = phone.replaceAll("[^0-9]", "").length();
            if (actualLength > phoneLength) {
                return actualLength - phoneLength;
            }
        }
        // Also reached when the mask or pattern is empty or the phone has at least as many digits
        // as the mask, so the result is never negative.
        return 0;
    }

    public boolean isVerified() {
        return dataStore.isDiscountPromo();
    }

    public boolean isMailConfirmed() {
        return dataStore.isMailConfirmed();
    }

    public boolean isVersionChanged() {
        // saveVersion stores the configured version, which is the value compared here.
        return AuthStorage.getPrivacyPolicyVersion() != getSavedVersion();
    }

    public boolean isAccountActive() {
        // True only with a tracker present and a run counter of exactly 1; refreshToken is what
        // increments that counter.
        return FirebaseTracker.getInstance() != null && dataStore.getRunCounter() == 1;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void onStart() {
        dataStore.clearPromoUri();
    }

    public void onStop() {
        dataStore.clearMailConfirmedUri();
    }

    public boolean isPending() {
        return FirebaseTracker.getInstance() != null && dataStore.isFirstRun();
    }

    public void clearPending() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.clearReferralData();
        }
    }

    public void startSession() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.markReferralProcessed();
        }
    }

    public void clearInstallReferrer() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.clearInstallReferrer();
        }
    }

    public boolean isPhoneValid(String phone) {
        return AuthConfig.matchesPhoneRegexp(phone);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isCodeSent() {
        return dataStore.hasPromo();
    }

    public boolean isAuthIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getData() == null) {
            return false;
        }
        // The intent is only checked for null; the answer then comes from the stored mail
        // confirmation URI, not from the intent's own data.
        return dataStore.getMailConfirmedUri() != null;
    }

    public String getUserId() {
        return dataStore.getMailConfirmedUrl();
    }

    public void checkAuthState() {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.sendInstallEvent();
        }
    }

    public InstallReferrerInfo getProfile() {
        // Null without a tracker, so callers of getProfile, getInstallReferrer and getReferralInfo
        // must handle null.
        return FirebaseTracker.getInstance() != null ? dataStore.getInstallReferrer() : null;
    }

    public boolean isAllowed() {
        // With no tracker the referral step counts as done; otherwise this waits for the flag that
        // startSession sets.
        return FirebaseTracker.getInstance() == null || dataStore.isReferralProcessed();
    }

    public String getSavedPhone() {
        return AuthStorage.getPhoneNumber();
    }

    public void handleUri(Uri uri) {
        if (FirebaseTracker.getInstance() != null) {
            dataStore.handleDeepLink(uri);
        }
    }

    public boolean isFirstLaunch() {
        return AuthConfig.isUseCallForAuthCode();
    }

    public boolean isValidCode(String phone) {
        return AuthConfig.matchesPhoneRegexp(phone);
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isBlocked() {
        return AuthConfig.isEmailCheckStrict();
    }

    public void saveVersion() {
        AuthStorage.setPrivacyPolicyVersion(getSavedVersion());
    }

    public boolean isRegistered() {
        return AuthConfig.isEmailCheckDisabled();
    }

    public boolean isAuthByLinkEnabled() {
        return !AuthConfig.isEmailCheckDisabled();
    }

    public void saveToken(String code) {
        if (FirebaseTracker.getInstance() != null) {
            // Both a tracker and a non-empty code are needed, or nothing is stored.
            if (code != null && !code.isEmpty()) {
                dataStore.saveProcessedCode(code);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private int getSavedVersion() {
        return AuthConfig.getPrivacyPolicyVersion();
    }

    public String encrypt(String source) {
        return crypto.keepDigits(source);
    }

    public String getAccessToken() {
        return dataStore.getCodeFromLink();
    }

    public void resetSession() {
        dataStore.clearCodeFromLink();
    }

    public String getUserName() {
        return AuthStorage.getUserName();
    }

    public void disposeSubscriptions() {
        disposables.clear();
    }

    public void completeState() {
        // Creates a subject if none exists so that onComplete has a target; completing it ends the
        // pending state that getHasPendingAuth reports.
        if (stateSubject == null) {
            stateSubject = io.reactivex.subjects.BehaviorSubject.create();
        }
        stateSubject.onComplete();
    }

    /**
     * Maps backend result codes to messages: 100 gives the network error text, 101 to 103 their
     * own texts, and any other code, such as 104, keeps the generic auth error.
     */
    private String getErrorMessage(int code) {
        String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        switch (code) {
            case 100: message = TaxophoneApplication.instance().getString(R.string.dialog_network_error_msg); break;
            case 101: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101); break;
            case 102: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_102); break;
            case 103: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_103); break;
        }
        return message;
    }

    public Single<Boolean> startAuthorization() {
        Logger.getInstance().debugWithTag(AuthManager.class, "LOADING", "I started");
        // The phone is read when startAuthorization is called, not at subscription, so a phone
        // saved in between is not used.
        String phone = AuthStorage.getPhoneNumber();
        // authenticate runs on subscription. A false answer goes on to loginStored, and a true one
        // completes stateSubject and emits true.
        return Single.fromCallable(() -> authenticate(phone))
                .flatMap(result -> onAuthChecked(result));
    }

    public Single<Boolean> signIn(String code, String phone) {
        // The timer decides first: a blocked resend becomes a ServerErrorException before any
        // request. Otherwise the code is confirmed and resetAttemptsOnSuccess maps the result.
        return attempts.observeResendBlocked()
                .flatMap(v -> loginUnlessLocked(phone, code, v))
                .map(result -> resetAttemptsOnSuccess(result));
    }

    public Single<Boolean> signInCore(String phone, String name, String mail, String birth, boolean onlyPolicy) {
        // verifyResult lets throwForCode raise for rejected results, then maps 0 to true;
        // doOnSuccess runs onLoginSuccess for whatever value comes out, true or false.
        return Single.fromCallable(
                () -> requestSignUp(phone, name, mail, birth, onlyPolicy))
                .map(result -> verifyResult(result))
                .doOnSuccess(result -> onLoginSuccess(result));
    }

    public Single<Boolean> registerAsync(String phone, String name, String mail, String birth, boolean onlyPolicy) {
        // checkResponse turns any nonzero result into an IOException, so this Single only ever
        // emits true, and the news version and FCM token are reset only after that.
        return Single.fromCallable(() -> requestSignIn(phone, name, mail, birth, onlyPolicy))
                .map(result -> checkResponse(result))
                .doOnSuccess(result -> {
                    NewsRepository.getInstance().clearVersion();
                    PushManager.getInstance().resetFcmToken();
                });
    }

    /**
     * The same side effects registerAsync applies, except that there authenticated is set inside
     * checkResponse.
     */
    private void onLoginSuccess(Boolean result) throws Exception {
        NewsRepository.getInstance().clearVersion();
        PushManager.getInstance().resetFcmToken();
        authenticated = true;
    }

    private Boolean verifyResult(Integer result) throws Exception {
        authApi.throwForCode(result);
        return result == 0;
    }

    private Integer requestSignUp(String phone, String name, String mail, String birth, boolean onlyPolicy) throws Exception {
        return authApi.signUp(encrypt(phone), name, mail, birth, onlyPolicy);
    }

    /**
     * The phone goes through encrypt and the code is sent unchanged.
     */
    private SingleSource<Integer> loginUnlessLocked(String phone, String code, Boolean locked) throws Exception {
        if (locked) {
            throw new AuthCodeTimer.ServerErrorException();
        } else {
            return Single.fromCallable(() -> loginRemote(phone, code));
        }
    }

    private Integer loginRemote(String phone, String code) throws Exception {
        // Called only from loginUnlessLocked, so it runs only after the resend timer reported
        // unlocked.
        return authApi.confirmCode(encrypt(phone), code);
    }

    private Integer requestSignIn(String phone, String name, String mail, String birth, boolean onlyPolicy) throws Exception {
        return authApi.signIn(encrypt(phone), name, mail, birth, onlyPolicy);
    }

    private Boolean checkResponse(Integer result) throws Exception {
        // For example, result 101 fails with the 101 message and leaves authenticated unchanged;
        // only 0 reaches the assignment below.
        if (result != 0) {
            throw new IOException(getErrorMessage(result));
        }
        authenticated = true;
        return true;
    }

    private Boolean authenticate(String phone) throws Exception {
        return authApi.checkAuthCode(encrypt(phone));
    }

    private SingleSource onAuthChecked(Boolean isAuthenticated) throws Exception {
        if (!isAuthenticated) return loginStored();
        // Subscribers of stateSubject see the end of authorization here. The loginStored path does
        // not complete the subject.
        stateSubject.onComplete();
        return Single.just(true);
    }

    private Single<Boolean> loginStored() {
        // The saved phone fills the phone slot and the stored login fills the name slot, so
        // signUp gets encrypt(savedPhone), the login, a null mail and birth, and true.
        return signInCore(getSavedPhone(), getStoredLogin(), null, null, true);
    }

    private Boolean resetAttemptsOnSuccess(Integer result) throws Exception {
        // The SMS send time (the resend timer) is saved before throwForCode, only for result 0.
        if (result.equals(0)) {
            attempts.saveSentTime();
        }
        // throwForCode may end the chain with an error; when it does not, any nonzero result
        // becomes false.
        authApi.throwForCode(result);
        return result.equals(0);
    }

    public String getLogin() {
        return getPhoneNumber();
    }

    public String getUserPhone() {
        return getSavedPhone();
    }

    public String getPhone() {
        return getSavedPhone();
    }

    public boolean isAuthorized() {
        return hasStoredToken();
    }

    public String getReferralCode() {
        return getAccessToken();
    }

    public InstallReferrerInfo getInstallReferrer() {
        return getProfile();
    }

    public InstallReferrerInfo getReferralInfo() {
        return getProfile();
    }

    /**
     * The referral code taken from a link has been used, so it is dropped.
     */
    public void onPause() {
        dataStore.clearProcessedCode();
    }

    public String getPhonePrefix() {
        return decryptPhone();
    }

    public String getPhoneMask() {
        return getRawPhone();
    }

    public String normalizePhone(String phone) {
        return encrypt(phone);
    }

    public String formatPhone(String phone) {
        return encryptValue(phone);
    }

    public boolean needsRegistration() {
        return AuthConfig.isForcedRegistration();
    }

    public boolean hasUnreadNews() {
        return dataStore.isNewsPromo();
    }

    public boolean isMailValid(String mail) {
        return AuthConfig.isPhoneValid(mail);
    }

    public boolean isMailAuthDisabled() {
        return AuthConfig.isEmailCheckDisabled();
    }

    public boolean isMailOptional() {
        return AuthConfig.isEmailCheckOptional();
    }

    public boolean isSmsConfirmationEnabled() {
        return isNotConfirmed();
    }

    public boolean isAuthSkippable() {
        return canSkipLogin();
    }

    public boolean isProfileExitAllowed() {
        return !isRegistrationPending();
    }

    public String getMailConfirmationLink() {
        return getUserId();
    }

    public boolean getHasMailConfirmation() {
        return hasToken();
    }

    public void resetMailConfirmation() {
        onStop();
    }

    public void saveAuthParams(String json) {
        saveEmail(json);
    }

    public String getSavedAuthParams() {
        return getStoredEmail();
    }

    public void clearSavedAuthParams() {
        clearCredentials();
    }

    public boolean isCodeRequestLimited() {
        return isLocked();
    }

    /**
     * Seconds left until another code may be requested; 0 once the resend timer has run out.
     */
    public Long getNextRequestDelay() {
        // With the timer blocked and 25 seconds elapsed, this gives 35.
        return isLocked() ? 60 - getLockTime() : 0L;
    }

    public String getNextRequestWaitTime() {
        // Returns an empty string, not null, when no wait applies.
        return isLocked() ? getLockMessage() : "";
    }

    public boolean getHasPendingAuth() {
        // Stays true until the current stateSubject completes through onAuthChecked or
        // completeState.
        return !stateSubject.hasComplete();
    }

    public void cancelPendingAuth() {
        disposeSubscriptions();
    }

    public void onAuthCompleted() {
        // Sets both flags reported by isAuthenticated and isInitialized; clearTokens later resets
        // only authenticated.
        authenticated = true;
        initialized = true;
    }

    public void clearUser() {
        // Removes the stored user name and phone number but leaves the auth token and temp auth in
        // place.
        clearAuthData();
        clearPrefs();
    }

    public void clearClientData() {
        // Temp auth is always cleared, but referral data only when a tracker exists, through
        // clearPending.
        clearCredentials();
        clearPending();
    }

    public void clearTokens() {
        // Clears the stored auth token and the in-memory flag together, so isAuthenticated and
        // hasStoredToken agree afterwards.
        clearStoredCache();
        authenticated = false;
    }

    /**
     * Asks the server to send the SMS code to the phone; refused while the resend timer runs.
     */
    public Single<Boolean> requestCode(String name, String phone) {
        return signIn(AppRepository.getInstance().getDeviceId(), phone);
    }

    /**
     * Checks the SMS code, then registers the client, which stores the auth token (the e-mail
     * follows with the client's info). A refused code fails as the backend's wrong code, 102.
     */
    public Single<Boolean> confirmCode(String phone, String name, String code, String contact, boolean hasMail) {
        // checkAuthCode runs on subscription. On true the profile goes through signInCore with
        // null mail and birth and hasMail as the last flag, and on false the Single fails without
        // a second request.
        return Single.fromCallable(() -> authApi.checkAuthCode(code))
                .flatMap(valid -> valid ? signInCore(phone, name, null, null, hasMail)
                        : Single.<Boolean>error(new IOException(getErrorMessage(102))));
    }

    /**
     * Signs up without an SMS code, or with the profile's new name, e-mail and birthday, which
     * stores the auth token.
     */
    public Single<Boolean> startAuth(String phone, String name, String contact, String birthday, boolean hasMail) {
        // contact fills the mail slot and birthday the birth slot of signInCore.
        return signInCore(phone, name, contact, birthday, hasMail);
    }
}
