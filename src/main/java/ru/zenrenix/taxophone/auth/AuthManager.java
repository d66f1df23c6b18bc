package ru.zenrenix.taxophone.auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;

import g.c.t;
import g.c.v;
import g.c.w.a;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.analytics.events.AnalyticsTracker;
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
 * AnalyticsTracker.getInstance() returns non-null, and otherwise do nothing or return a fixed
 * value.
 */
public class AuthManager {

    private static AuthManager instance;

    private final PhoneUtils crypto;
    private final AuthApiClient authApi;
    private final ReferralManager dataStore;
    private final FirebaseAuth firebaseAuth;
    private final a disposables = new a();
    private final AuthCodeTimer attempts;
    private boolean authenticated;
    private boolean initialized;
    private g.c.f0.a stateSubject;

    private AuthManager() {
        stateSubject = g.c.f0.a.i0();
        authApi = new AuthApiClient();
        attempts = new AuthCodeTimer();
        crypto = new PhoneUtils();
        firebaseAuth = FirebaseAuth.getInstance();
        dataStore = new ReferralManager();
    }

    @Deprecated
    public static AuthManager getInstance() {
        // The lock is taken only while instance is still null. Later calls return it without
        // locking.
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

    public g.c.f0.a getStateSubject() {
        return stateSubject;
    }

    /**
     * This replaces the field. Anyone holding the earlier subject keeps it and sees nothing sent
     * to the new one.
     */
    public void resetStateSubject() {
        stateSubject = g.c.f0.a.i0();
    }

    public String encryptValue(String source) {
        // The value is passed through encrypt first, and takeLastDigits is applied to that result.
        return crypto.takeLastDigits(encrypt(source));
    }

    public boolean needsLogin() {
        return !hasStoredToken() && AuthConfig.isMandatoryRegistration();
    }

    public boolean canSkipLogin() {
        return !hasStoredToken() && AuthConfig.isRegistrationOptional();
    }

    public boolean hasStoredToken() {
        // This is true when AuthStorage.getAuthToken() returns a non-empty value, not the stored
        // phone number.
        return !TextUtils.isEmpty(getPhoneNumber());
    }

    public String getStoredLogin() {
        return AuthStorage.getUserName();
    }

    public void clearAuthData() {
        AuthStorage.clearUserName();
    }

    public boolean isNotConfirmed() {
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
        return attempts.getLockMessage();
    }

    public String getRawPhone() {
        return AuthConfig.getPhoneMask();
    }

    public boolean isRegistrationPending() {
        return hasStoredToken() && AuthConfig.isPhoneMissingForAuth();
    }

    public String decryptPhone() {
        return crypto.trimAfterParen(getRawPhone());
    }

    public void saveEmail(String code) {
        // A null or empty code is ignored, so an existing stored value is not overwritten with
        // nothing.
        if (code != null && !code.isEmpty()) {
            AuthStorage.setTempAuth(code);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public Long getLockTime() {
        return attempts.getLockTime();
    }

    public boolean isLocked() {
        return attempts.isLocked();
    }

    public void refreshToken() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.incrementRunCounter();
        }
    }

    public void cancelRequests() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.markFirstRunExists();
        }
    }

    public String getPhoneNumber() {
        return AuthStorage.getAuthToken();
    }

    public void markInitialized() {
        initialized = true;
    }

    public int getExtraDigitsCount(String phone) {
        String mask = getRawPhone();
        String regexp = PhoneUtils.HASH.toString();
        if (!TextUtils.isEmpty(mask) && !TextUtils.isEmpty(regexp)) {
            // Every character except digits and those in PhoneUtils.HASH is dropped from the mask
            // before counting. HASH goes inside a regex character class, so characters special
            // there change the pattern. A mask that keeps 11 characters and a phone with 7 digits
            // gives 4.
            int actualLength = mask.replaceAll("[^0-9" + regexp + "]", "").length();
            // phone must be non-null whenever the mask and HASH are non-empty.
            int phoneLength = phone.replaceAll("[^0-9]", "").length();
            if (actualLength > phoneLength) {
                return actualLength - phoneLength;
            }
        }
        // This also covers a phone that already has as many digits as the mask, or more.
        return 0;
    }

    public boolean isVerified() {
        return dataStore.isDiscountPromo();
    }

    public boolean isMailConfirmed() {
        return dataStore.isMailConfirmed();
    }

    public boolean isVersionChanged() {
        // This compares the stored version with the configured one. After saveVersion it stays
        // false until the configured value changes.
        return AuthStorage.getPrivacyPolicyVersion() != getSavedVersion();
    }

    public boolean isAccountActive() {
        return AnalyticsTracker.getInstance() != null && dataStore.getRunCounter() == 1;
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
        return AnalyticsTracker.getInstance() != null && dataStore.isFirstRun();
    }

    public void clearPending() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.clearReferralData();
        }
    }

    public void startSession() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.markReferralProcessed();
        }
    }

    public void clearInstallReferrer() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.clearInstallReferrer();
        }
    }

    public boolean isPhoneValid(String phone) {
        return AuthConfig.isPhoneValid(phone);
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
        return dataStore.getMailConfirmedUri() != null;
    }

    public String getUserId() {
        return dataStore.getMailConfirmedUrl();
    }

    public void checkAuthState() {
        if (AnalyticsTracker.getInstance() != null) {
            dataStore.sendInstallEvent();
        }
    }

    public InstallReferrerInfo getProfile() {
        return AnalyticsTracker.getInstance() != null ? dataStore.getInstallReferrer() : null;
    }

    public boolean isAllowed() {
        // With no tracker instance this is always true.
        return AnalyticsTracker.getInstance() == null || dataStore.isReferralProcessed();
    }

    public String getSavedPhone() {
        return AuthStorage.getPhoneNumber();
    }

    public void handleUri(Uri uri) {
        if (AnalyticsTracker.getInstance() != null) {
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
        return AuthConfig.isAuthByLinkEnabled();
    }

    public void saveToken(String code) {
        if (AnalyticsTracker.getInstance() != null) {
            // With no tracker, or with an empty code, nothing is saved.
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
        return dataStore.getPromoData();
    }

    public void disposeSubscriptions() {
        disposables.d();
    }

    public void completeState() {
        // A null subject is recreated first so that onComplete always has a target.
        if (stateSubject == null) {
            stateSubject = g.c.f0.a.i0();
        }
        stateSubject.onComplete();
    }

    private String getErrorMessage(int code) {
        String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        // Codes 100 to 103 get their own text, and 100 reuses the network-error message. Any other
        // code keeps the generic auth error.
        switch (code) {
            case 100: message = TaxophoneApplication.instance().getString(R.string.dialog_network_error_msg); break;
            case 101: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101); break;
            case 102: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_102); break;
            case 103: message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_103); break;
        }
        return message;
    }

    public t<Boolean> startAuthorization() {
        Logger.getInstance().debugWithTag(AuthManager.class, "LOADING", "I started");
        // The phone is read when this method is called, not when the request later runs.
        String phone = AuthStorage.getPhoneNumber();
        return t.m(() -> authenticate(phone))
                .l(result -> onAuthChecked(result));
    }

    public t<Boolean> signIn(String code, String phone) {
        return attempts.checkLocked()
                .l(v -> loginUnlessLocked(phone, code, v))
                .p(result -> resetAttemptsOnSuccess(result));
    }

    public t<Boolean> signInCore(String email, String mobile, String password, String token, boolean rememberMe) {
        return t.m(
                () -> requestSignUp(email, mobile, password, token, rememberMe))
                .p(result -> verifyResult(result))
                .h(result -> onLoginSuccess(result));
    }

    public t<Boolean> registerAsync(String mail, String pass, String name, String token, boolean memory) {
        return t.m(() -> requestSignIn(mail, pass, name, token, memory))
                .p(result -> checkResponse(result))
                .h(result -> {
                    NewsRepository.getInstance().clearVersion();
                    PushManager.getInstance().resetFcmToken();
                });
    }

    /**
     * This does the same clean-up as registerAsync, but it also marks the user as authenticated
     * here. On that path, checkResponse does the marking instead.
     */
    private void onLoginSuccess(Boolean result) throws Exception {
        NewsRepository.getInstance().clearVersion();
        PushManager.getInstance().resetFcmToken();
        authenticated = true;
    }

    private Boolean verifyResult(Integer result) throws Exception {
        // throwForCode runs before the check, so anything it throws ends the call before a value
        // is returned. Only 0 maps to true.
        authApi.throwForCode(result);
        return result == 0;
    }

    private Integer requestSignUp(String s, String phone, String pin, String deviceId, boolean b) throws Exception {
        return authApi.signUp(encrypt(s), phone, pin, deviceId, b);
    }

    /**
     * The parameters are named email and token, but signIn passes the phone and the code in that
     * order. The phone goes through encrypt and the code is sent unchanged.
     */
    private v loginUnlessLocked(String email, String token, Boolean locked) throws Exception {
        if (locked) {
            // A lock stops the flow here, before any remote request is made.
            throw new AuthCodeTimer.ServerErrorException();
        } else {
            return t.m(() -> loginRemote(email, token));
        }
    }

    private Integer loginRemote(String s, String int2) throws Exception {
        return authApi.confirmCode(encrypt(s), int2);
    }

    private Integer requestSignIn(String email, String mobile, String pin, String deviceId, boolean token) throws Exception {
        return authApi.signIn(encrypt(email), mobile, pin, deviceId, token);
    }

    private Boolean checkResponse(Integer result) throws Exception {
        // Any non-zero result fails with the text from getErrorMessage, and authenticated is left
        // unchanged.
        if (result != 0) {
            throw new IOException(getErrorMessage(result));
        }
        authenticated = true;
        return true;
    }

    private Boolean authenticate(String phone) throws Exception {
        return authApi.checkAuthCode(encrypt(phone));
    }

    private v onAuthChecked(Boolean isAuthenticated) throws Exception {
        // If the check fails, this falls back to a login with the saved phone and stored login. On
        // success it completes stateSubject and skips that login.
        if (!isAuthenticated) return loginStored();
        stateSubject.onComplete();
        return t.o(true);
    }

    private t<Boolean> loginStored() {
        // The saved phone fills the email slot and the stored login fills the mobile slot, so
        // signUp gets encrypt(savedPhone), the login, a null pin and device id, and true.
        return signInCore(getSavedPhone(), getStoredLogin(), null, null, true);
    }

    private Boolean resetAttemptsOnSuccess(Integer result) throws Exception {
        // The attempt counter is reset before throwForCode, only for result 0.
        if (result.equals(0)) {
            attempts.resetAttempts();
        }
        authApi.throwForCode(result);
        return result.equals(0);
    }

}
