/*
 * Provides an input field for a referral or promo code that checks the entered code against
 * ReferralManager and shows the outcome below the field. The constructor inflates the layout and
 * wires the clear icon and an all-caps filter. refreshView then either locks the field when no
 * auth token is stored or attaches a text watcher and restores the saved code. Typed text is
 * pushed into a PublishProcessor whose single pipeline, built in checkPromoCode, resets the
 * status, shows progress, waits for a pause in typing and loads the code. handleResult then picks
 * the status message by the response kind, and both Rx subscriptions live in one
 * CompositeDisposable that is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.promocode.PromoCodeStatus;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class ReferralEditTextView extends BaseViewSwapLayout {
    /**
     * Gate for the "on_code_input" analytics event. trackCodeInput sets it to false and the
     * one-second timer sets it back to true, so the event fires at most once per second however
     * many responses arrive.
     */
    private boolean canSendCode = true;

    /**
     * Told when a bonus or referral status has been shown, from showBonusValue and
     * showReferralValue.
     */
    public interface ReferralListener {
        void onBonusApplied();
    }

    /**
     * handleResult and onClearClicked call these in the sequences written there, sometimes both
     * back to back, so calls do not strictly alternate.
     */
    public interface CodeAddListener {
        void onCodeAdded();

        void onCodeRemoved();
    }

    private ImageView referralIcon, removeIcon;

    private EditText referralEdit;
    private ProgressBar progressBar;
    private TextInputLayout editLayout;
    private TextView statusView;
    private TextView usedView;
    private TextView hintView;

    /**
     * Remembered so applyAuthState can restore the field's enabled state after the token check; it
     * only takes effect there when a token is stored.
     */
    private boolean interactionEnabled = true;

    /**
     * Both subscriptions this view creates are passed to this container, which
     * onDetachedFromWindow passes to clear().
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private CodeAddListener codeAddListener;

    private ReferralListener listener;

    /**
     * Carries each user-typed text and each restored link code, and checkPromoCode is its
     * subscriber. A PublishProcessor drops values emitted while nothing is subscribed, which is
     * why restoreSavedCode runs after setupTextWatcher.
     */
    private final io.reactivex.processors.PublishProcessor<String> inputSubject = io.reactivex.processors.PublishProcessor.create();

    /**
     * Completion callback of the one-second timer; it reopens the analytics gate.
     */
    private void enableCodeSending() throws Exception {
        canSendCode = true;
    }

    /**
     * setText here is not silent, so the text watcher pushes the empty string into inputSubject.
     * That resets the status, but the string is too short to be checked. The watcher also
     * refreshes the used label and hint before ReferralManager is refreshed.
     */
    private void onClearClicked(View view) {
        referralEdit.setText("");
        ReferralManager.getInstance().refresh();

        if (codeAddListener != null) codeAddListener.onCodeAdded();
        if (codeAddListener != null) codeAddListener.onCodeRemoved();
    }

    /**
     * First step of the pipeline, run for every value including ones too short to be checked, so
     * stale errors clear as soon as the text changes.
     */
    private void onInputChanged(String s) throws Exception {
        showNormalStatus();
    }

    /**
     * Runs only for values of three or more characters and before the debounce, so the spinner
     * appears at once and stays through the two-second wait and the request.
     */
    private void showProgress(String s) throws Exception {
        progressBar.setVisibility(VISIBLE);
    }

    private void hideProgress() throws Exception {
        progressBar.setVisibility(GONE);
    }

    /**
     * Only the analytics event happens here; the status UI was already updated by handleResult
     * inside requestPromoCode's map.
     */
    private void onPromoResponse(PromoCodeStatus promoCodeStatus) throws Exception {
        trackCodeInput();
    }

    /**
     * An error from the request terminates the whole pipeline, so this is where checking resumes.
     * checkPromoCode returns early while inputSubject still has a subscriber, so the repeated
     * calls below do not stack pipelines.
     */
    private void onCheckError(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null) {
            // Only the messages "137", "138" and "139" show an error. Every failure hides progress,
            // is logged and calls checkPromoCode again so later input is still checked.
            if (throwable.getMessage().equals("137")) {
                showExpiredError();
                checkPromoCode();
            } else if (throwable.getMessage().equals("138") || throwable.getMessage().equals("139")) {
                showMaxApplyError();
                checkPromoCode();
            }
        }

        // Reached for every error, including a null throwable or an unmatched message, both of
        // which leave the current status text unchanged.
        progressBar.setVisibility(GONE);
        checkPromoCode();

        Logger.getInstance().logException(throwable);
    }

    /**
     * Example: two responses 300 ms apart log the event once; a third arriving after the timer
     * fires logs it again.
     */
    private void trackCodeInput() {
        if (canSendCode) {
            canSendCode = false;
            AnalyticsTracker.getInstance().logEventBc("on_code_input", new Bundle());
            startCodeInputTimer();
        }
    }

    /**
     * The timer runs on the io scheduler and delivers on the main thread, so canSendCode is
     * written on the same thread where trackCodeInput reads it.
     */
    private void startCodeInputTimer() {
        final io.reactivex.disposables.Disposable subscribe = io.reactivex.Completable.
                timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::enableCodeSending, Logger.getInstance()::logException);

        disposables.add(subscribe);
    }

    /**
     * Views are looked up here, but the auth-dependent setup waits for refreshView.
     */
    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Called from applyAuthState on each refresh with a token. The checkPromoCode call at its end
     * builds the pipeline only when none is subscribed.
     */
    private void setupTextWatcher() {
        referralEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resets the text colour before any change, so a red error colour disappears once
                // the text is edited, including edits made by setTextSilently.
                referralEdit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isNonUserEditing is true only for changes made through
                // setTextSilently. Those return here without a check or hint refresh.
                if (isNonUserEditing(referralEdit)) return;

                // Every user edit reaches the pipeline, which decides by length and timing whether
                // to send a request.
                inputSubject.onNext(s.toString());
                updateUsedStatus();
                // Clearing the field brings back the promo code name hint; for non-empty text the
                // hint is refreshed only from handleResult.
                if(s.toString().isEmpty()){
                    updateBalanceHint();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        checkPromoCode();

    }

    /**
     * Add all caps input filter
     */
    private void addAllCapsFilter() {
        // Existing filters, such as ones set in the layout, are kept and AllCaps is appended, so
        // entered codes are upper-cased.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(referralEdit.getFilters()));
        filters.add(new InputFilter.AllCaps());
        InputFilter[] newFilters = new InputFilter[filters.size()];
        filters.toArray(newFilters);
        referralEdit.setFilters(newFilters);
    }

    /**
     * Restore code and its status on re-open
     */
    private void restoreSavedCode() {
        // Exactly one branch restores the field. A link code is re-checked, an opened link shows
        // its bonus, and a used invite code shows the referral text; otherwise the field is
        // cleared.
        ReferralManager referralManager = ReferralManager.getInstance();
        if (ReferralManager.getInstance().isFromLink()) {
            setTextSilently(referralEdit, referralManager.getReferralText());
            // setTextSilently bypasses the watcher, so the link code is pushed into the pipeline
            // by hand to be checked like typed text.
            inputSubject.onNext(referralManager.getReferralText());
        } else if (referralManager.isLinkOpened()) {
            setTextSilently(referralEdit, referralManager.getPromoType());
            PromoCode promoCode = ReferralManager.getInstance().findReferral(referralManager.getPromoType());
            // A promo type with no matching referral shows the no-bonus message, since
            // showBonusValue then gets 0.
            showBonusValue(promoCode != null ? (int) promoCode.getValue() : 0);
        } else if (referralManager.isPromoUsed() && !referralManager.isPromoEnabled()) {
            setTextSilently(referralEdit, referralManager.getInvitePromoCode());
            showReferralValue();
        } else {
            setTextSilently(referralEdit, "");
            showNormalStatus();
        }
    }

    /**
     * The tag marks the change for isNonUserEditing while setText runs the watchers synchronously.
     * Clearing it afterwards lets later typing count as user input again.
     */
    private void setTextSilently(EditText editText, String text) {
        editText.setTag("TAG_NON_USER_EDITING");
        editText.setText(text);
        editText.setTag(null);
        editText.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }


    /**
     * Each call resets the hint. With a token, the field is wired up and restored in this order
     * because restoreSavedCode may emit into inputSubject, which needs the subscription made in
     * setupTextWatcher.
     */
    private void applyAuthState() {
        editLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        // Without a token the whole field is disabled, and tapping the layout shows an
        // auth-required toast instead.
        if (!AuthManager.getInstance().hasStoredToken()) {
            editLayout.setOnClickListener(this::showAuthRequired);
            editLayout.setEnabled(false);
            referralEdit.setEnabled(false);
            statusView.setVisibility(GONE);
            usedView.setVisibility(GONE);
            hintView.setVisibility(GONE);
        } else {
            editLayout.setEnabled(true);
            referralEdit.setEnabled(interactionEnabled);
            setupTextWatcher();
            restoreSavedCode();
            updateUsedStatus();
            updateBalanceHint();
        }
    }

    /**
     * Set click on icon action
     */
    private void setupRemoveClick() {
        removeIcon.setOnClickListener(this::onClearClicked);
    }

    private void showAuthRequired(View view) {
        Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
    }

    /**
     * Check promotional code
     */
    private void checkPromoCode() {
        // Guard so that repeated calls from setupTextWatcher and onCheckError keep a single
        // pipeline. After onDetachedFromWindow clears the disposables, the next call subscribes
        // again.
        if (inputSubject.hasSubscribers()) return;

        // Every value resets the status, and values shorter than three characters stop there.
        // Longer ones show progress and are debounced for two seconds, so typing "ABC" then "ABCD"
        // within two seconds sends only "ABCD". switchMapSingle drops a still-running request when
        // a newer value arrives. onBackpressureLatest keeps only the newest value if the consumer
        // falls behind.
        final io.reactivex.disposables.Disposable subscribe = inputSubject
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onInputChanged)
                .filter(s ->
                        s.length() >= 3
                )
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(2000L, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnTerminate(this::hideProgress)
                .switchMapSingle(this::requestPromoCode)
                .subscribe(
                        this::onPromoResponse,
                        this::onCheckError
                );

        disposables.add(subscribe);
    }

    /**
     * Neutral state: no status text, and the hint shows only while the field is empty. The fade
     * runs only when the view is shown, so calls made while hidden change the UI at once.
     */
    private void showNormalStatus() {
        if (isShown()) {
            Transition info = new Fade();
            info.setDuration(250L);
            TransitionManager.beginDelayedTransition(this, info);
        }

        referralEdit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        statusView.setVisibility(GONE);
        hintView.setVisibility(TextUtils.isEmpty(referralEdit.getText()) ? VISIBLE : GONE);
    }

    /**
     * Same pattern as the other error states: red field and status text, with the message set
     * here.
     */
    private void showMaxApplyError() {
        if (isShown()) {
            Transition info = new Fade();
            info.setDuration(250L);
            TransitionManager.beginDelayedTransition(this, info);
        }

        referralEdit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.promocode_max_apply_error);
        statusView.setVisibility(VISIBLE);
    }

    /**
     * The bonus number is coloured by finding its first occurrence in the formatted text; for a
     * bonus of 150 the span covers the first "150". A bonus of zero or less shows the no-bonus
     * message instead. The listener is told in both cases.
     */
    private void showBonusValue(int bonusSum) {
        if (isShown()) {
            Transition info = new Fade();
            info.setDuration(250L);
            TransitionManager.beginDelayedTransition(this, info);
        }

        statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (bonusSum > 0) {
            String template = String.format(getResources().getString(R.string.fragment_referral_code_promo_bonus_value), bonusSum);
            String bonusSumString = String.valueOf(bonusSum);
            int index = template.indexOf(bonusSumString);
            statusView.setText(StringUtils.applyColorSpan(template, index, index + bonusSumString.length(), androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color)));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onBonusApplied();
        }
    }

    /**
     * Unlike the other status methods, this starts no fade transition. It shows the referral text
     * and marks the referral as opened only when promo is disabled in ReferralManager; otherwise
     * it falls back to the wrong-value error.
     */
    private void showReferralValue() {
        if (!ReferralManager.getInstance().isPromoEnabled()) {
            statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

            statusView.setText(getContext().getString(R.string.fragment_referral_code_ref_value_1, ReferralManager.getInstance().getPromoCode()));
            statusView.setVisibility(VISIBLE);
            if (listener != null) {
                listener.onBonusApplied();
            }
            ReferralManager.getInstance().setOpened(true);
        } else {
            showWrongValueError();
        }
    }

    private void showExpiredError() {
        if (isShown()) {
            Transition info = new Fade();
            info.setDuration(250L);
            TransitionManager.beginDelayedTransition(this, info);
        }

        referralEdit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.promocode_valid_date_passed_error);
        statusView.setVisibility(VISIBLE);
    }

    private void showWrongValueError() {
        if (isShown()) {
            Transition info = new Fade();
            info.setDuration(250L);
            TransitionManager.beginDelayedTransition(this, info);
        }

        referralEdit.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.fragment_referral_code_wrong_value);
        statusView.setVisibility(VISIBLE);
    }

    /**
     * Handle response for checking promotional code
     *
     * @param response response data
     * @return result
     */
    private PromoCodeStatus handleResult(PromoCodeStatus response) {
        // A null status skips all UI changes, including the session reset below.
        if (response == null) return response;

        // The kind string selects the status. "referral" and "promo" show their values and notify
        // listeners, and "unknown" shows the wrong-value error. Any other kind changes only the
        // status visibility below.
        switch (response.getKind()) {
            case "referral":
                AnalyticsTracker.getInstance().logEventV();

                showReferralValue();

                if (codeAddListener != null) codeAddListener.onCodeAdded();
                if (codeAddListener != null) codeAddListener.onCodeRemoved();
                updateBalanceHint();
                break;
            case "unknown":
                showWrongValueError();
                break;
            case "promo":
                // Listeners receive onCodeRemoved before the bonus is shown and onCodeAdded after
                // it. The balance hint is refreshed only for a positive bonus.
                if (codeAddListener != null) codeAddListener.onCodeRemoved();
                showBonusValue(response.getBonus());
                AnalyticsTracker.getInstance().logEventBc("on_promo_code_enter", new Bundle());

                AnalyticsTracker.getInstance().logEventT();

                if (codeAddListener != null) codeAddListener.onCodeAdded();
                if (response.getBonus() > 0) {
                    updateBalanceHint();
                }
                break;
            default:
                break;
        }
        // Hides any status just set if the field was emptied while the request was running. Every
        // non-null response then resets the AuthManager session and calls its onPause.
        statusView.setVisibility(TextUtils.isEmpty(referralEdit.getText()) ? GONE : VISIBLE);
        AuthManager.getInstance().resetSession();
        AuthManager.getInstance().onPause();
        return response;
    }

    /**
     * Request a check of the promo code
     *
     * @param value promo code
     * @return check result for the promo code
     */
    private Single<PromoCodeStatus> requestPromoCode(String value) {
        // The load runs on the io scheduler, while hiding progress and handling the result happen
        // on the main thread. The status then passes through unchanged to onPromoResponse.
        return ReferralManager.getInstance()
                .loadReferral(value)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::onRequestFinished)
                .map(promoCodeStatus -> handleResultAndReturn(this, promoCodeStatus));
    }

    /**
     * This success path hides the spinner; the error path does the same in onCheckError.
     */
    private void onRequestFinished(PromoCodeStatus promoCodeStatus) throws Exception {
        progressBar.setVisibility(GONE);
    }

    /**
     * Set referral edit field hint on screen open
     * Highlight required parts
     */
    private void updateBalanceHint() {
        // With an empty field, the hint shows the promo code name and is hidden if the name is
        // empty. With text, the hint shows the maximum bonus only when it is positive and the
        // client uses the maximum bonus sum. Otherwise it is hidden, including when client info is
        // missing.
        if (TextUtils.isEmpty(referralEdit.getText())) {
            String promoCodeName = ReferralManager.getInstance().getPromoCodeName();
            hintView.setText(promoCodeName);
            hintView.setVisibility(TextUtils.isEmpty(promoCodeName) ? GONE : VISIBLE);
        } else {
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            if (clientInfo != null) {
                double bonusMax = clientInfo.getBonusMax();
                if (bonusMax > 0 && clientInfo.isUseMaxBonusSum()) {
                    // Two formats run here. formatBalanceText puts a pattern with
                    // NumberUtils.decimalPlaces decimals into the resource text, and the second
                    // fills in bonusMax. Commas become dots so a locale decimal comma matches the
                    // dot produced by formatAmount.
                    String bonus = String.format(formatBalanceText(R.string.activity_balance_bonus_max, bonusMax), bonusMax).replace(",", ".");
                    int wholePart = (int) bonusMax;
                    double fraction = bonusMax - wholePart;
                    // The span starts at the amount but covers only the digits of the whole part.
                    // For 250.0, formatAmount gives "250" and the span covers 3 characters; for
                    // 99.5 it looks for "99.5" and colours "99".
                    final int sumIndex = bonus.indexOf(formatAmount(bonusMax, fraction));
                    int sumLength = String.valueOf(wholePart).length();
                    hintView.setText(StringUtils.applyColorSpan(bonus, sumIndex, sumIndex + sumLength, androidx.core.content.ContextCompat.getColor(getContext(), R.color.settings_text_color)));
                    hintView.setVisibility(VISIBLE);
                    return;
                }
            }
            hintView.setVisibility(GONE);
        }
    }

    /**
     * The used label needs an empty field and promo enabled in ReferralManager; its text is set
     * before its visibility is decided.
     */
    private void updateUsedStatus() {
        if (TextUtils.isEmpty(referralEdit.getText())) {
            usedView.setVisibility(VISIBLE);
            usedView.setText(getContext().getString(R.string.fragment_referral_code_ref_used, ReferralManager.getInstance().getVtmName()));
            usedView.setVisibility(ReferralManager.getInstance().isPromoEnabled() ? VISIBLE : GONE);
        } else {
            usedView.setVisibility(GONE);
        }
    }

    private String formatBalanceText(int patternResId, double value) {
        // Builds a pattern such as "%.2f" when NumberUtils.decimalPlaces returns 2, and the
        // resource string takes it as its argument.
        String patternFormat = "%." + NumberUtils.decimalPlaces((float) value) + "f";
        return String.format(getResources().getString(patternResId), patternFormat);
    }

    private String formatAmount(double balanceSum, double fr) {
        // Whole amounts print without a fraction, so 250.0 becomes "250", while 99.5 stays "99.5".
        return fr == 0 ? String.valueOf((int) balanceSum) : String.valueOf(balanceSum);
    }

    /**
     * Setup views
     */
    private void initViews() {
        // Inflates into this view itself; the clear icon and caps filter are wired here, before
        // any auth check.
        View container = LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);
        referralIcon = container.findViewById(R.id.referral_icon);
        removeIcon = container.findViewById(R.id.referral_remove);
        referralEdit = container.findViewById(R.id.referral_edit);
        progressBar = container.findViewById(R.id.referral_progress);
        editLayout = container.findViewById(R.id.referral_edit_layout);
        statusView = container.findViewById(R.id.referral_status);
        usedView = container.findViewById(R.id.referral_used);
        hintView = container.findViewById(R.id.referral_hint);

        setupRemoveClick();
        addAllCapsFilter();
    }

    /**
     * Get whether the field text is being changed programmatically
     *
     * @param editText input field
     * @return whether this change was made by code rather than typed by a user
     */
    private static boolean isNonUserEditing(EditText editText) {
        // True only while setTextSilently has its tag set on the field.
        return editText != null && editText.getTag() != null && editText.getTag().equals("TAG_NON_USER_EDITING");
    }

    /**
     * Static wrapper so the map in requestPromoCode can run handleResult and still return the same
     * status.
     */
    public static PromoCodeStatus handleResultAndReturn(ReferralEditTextView referralEditTextView, PromoCodeStatus response) {
        referralEditTextView.handleResult(response);
        return response;
    }

    @Override
    public void refreshView() {
        // Re-checks the auth state on each call, so a token stored after creation takes effect on
        // the next refresh.
        GraphicsUtils.tintImageView(referralIcon, androidx.core.content.ContextCompat.getColor(getContext(), R.color.accent));

        applyAuthState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        hideSoftKeyboard(referralEdit);

        // clear() disposes the pipeline and timer but leaves the container usable, so a later
        // checkPromoCode can subscribe again.
        if (disposables != null) {
            disposables.clear();
        }

    }

    public void setCodeAddListener(CodeAddListener codeAddListener) {
        this.codeAddListener = codeAddListener;
    }

    /**
     * applyAuthState also applies this flag when a token is present, so the setting survives a
     * refresh.
     */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        referralEdit.setEnabled(enabled);
    }

    public void setListener(ReferralListener listener) {
        this.listener = listener;
    }
}
