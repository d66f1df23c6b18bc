/*
 * Builds and keeps up to date a vertical list of payment choices inside cardsContainer: a
 * referral/promo link, a bonus link, cashless, cash, Google Pay, saved bank cards and an add-card
 * row. All state is read from the PaymentManager, ClientInfoProvider and ReferralManager
 * singletons. refreshView clears the container, re-adds each row in a fixed order and restyles the
 * selected one. Picking a row writes the choice into PaymentManager's PaymentOptions and runs
 * onPaymentOptionChanged, which restyles the rows and notifies the PaymentOptionsListener. Card
 * adding and deleting are asynchronous: RxJava subscriptions to PaymentManager subjects show a
 * loading row until a result arrives and then rebuild the card rows. Attaching to a window starts
 * those subscriptions and may start a delayed card fetch; detaching disposes them.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.ui.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.ui.dialogs.CardDeleteDialog;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToPaymentOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;
import ru.zenrenix.taxophone.view.view.order_edit_state.PaymentScreen;

/**
 * Also acts as the CardDeleteDialog listener, so a confirmed removal returns to
 * onCardDeleteConfirmed, which uses the card stored in selectedPaymentOption.
 */
public class PaymentOptionsListView extends BaseViewSwapLayout implements CardDeleteDialog.Listener {

    /**
     * Holds the timer, card-binding, add-card and delete-card subscriptions. clear() in
     * onDetachedFromWindow disposes all of them and leaves the container usable for later adds.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Rows for saved cards, in the same order as the paymentOptions list. updateCardOptions pairs
     * the two lists by index, so they must be rebuilt together, as reloadCards does.
     */
    private final List<PaymentOptionsView> cardRows = new ArrayList<>();
    /**
     * Stays null unless addCardOption passed its checks. updateAddCardButton and onTimeoutError
     * both check for null before using it.
     */
    private PaymentOptionsView addCardRow;

    private LinearLayout cardsContainer;

    private LinkToPaymentOptionView bonusRow;

    private LinkToPaymentOptionView referralRow;

    private PaymentOptionsView cashRow;

    private PaymentOptionsView cashlessRow;

    private PaymentOptionsView cardsLoadingRow;

    private PaymentOptionsView googlePayRow;

    private PaymentOptionsListener listener;

    private Disposable timeoutDisposable;

    private Disposable addingCardDisposable;

    private ProgressDialog progressDialog;

    /**
     * The card whose remove icon was tapped. It is held from the tap until the delete dialog's
     * confirmation reaches onCardDeleteConfirmed.
     */
    private SavedCard selectedPaymentOption;

    /**
     * Payment type captured once in initView; hasSelectionChanged compares the current type
     * against it.
     */
    private String initialPaymentOptionsKey;

    /**
     * Guards reloadCards against being re-entered while it is still rebuilding the card rows.
     */
    private boolean cardsUpdating;

    /**
     * Controls which rows refreshView adds and whether analytics and onPaymentOptionsUpdated fire.
     * It must be set through setViewState before refreshView runs for the rows to match the
     * screen.
     */
    private PaymentScreen viewState = PaymentScreen.MAIN_SCREEN;

    /**
     * While this is false on the main screen, every refresh shows a progress indicator on the
     * cashless row.
     */
    private boolean userDataLoaded;

    /**
     * Kept outside subscriptions so that unsubscribeUserData can dispose it on its own.
     */
    private Disposable userDataSubscription;

    /**
     * Cards last read by reloadCards. Several methods declare a local PaymentOptions variable with
     * the same name, which hides this field inside them.
     */
    private List<SavedCard> paymentOptions = new ArrayList<>();

    /**
     * Only inflates the layout and prepares the progress dialog; no option rows exist until
     * refreshView runs.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The add-card row appears only when hasOrderFilter is true and needsCardBinding is false. The
     * same PaymentManager instance is captured for the click handler's card-limit check.
     */
    private void addCardOption() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasOrderFilter() || paymentManager.needsCardBinding()) {
            return;
        }

        addCardRow = new PaymentOptionsView(getContext());
        // The row starts styled as enabled; onAddCardClicked dims it while a binding request is
        // pending.
        updateAddCardButton(true);

        addCardRow.setClickListener((v) -> onAddCardClicked(paymentManager, v));
        addCardRow.setRemoveCardImageVisibility(false);
        addCardRow.setSelectableBackground();

        cardsContainer.addView(addCardRow);
    }

    /**
     * The Google Pay row is added only when both canUsePaymentCard and isForceRefresh are true.
     * Otherwise googlePayRow keeps its previous value, and updateGooglePayOption checks it for
     * null.
     */
    private void addGooglePayOption() {
        if (PaymentManager.getInstance().canUsePaymentCard()) {
            if (PaymentManager.getInstance().isForceRefresh()) {
                googlePayRow = new PaymentOptionsView(getContext());
                googlePayRow.setTitle("Google Pay");
                googlePayRow.setRemoveCardImageVisibility(false);
                googlePayRow.setClickListener((v) -> onGooglePaySelected(v));
                cardsContainer.addView(googlePayRow);
                boolean selected = PaymentManager.getInstance().getPaymentOptions().isGpayPayment();
                // Only the title reflects the current selection here; updateAllOptions sets the
                // icon, check mark and alpha later in refreshView.
                googlePayRow.setActiveTitle(selected);
            }
        }
    }

    /**
     * Adds the bonus link when client info exists and any of three conditions holds. First,
     * commission is enabled on the main screen. Second, commission is enabled on the finish-order
     * screen and both checkOrderEnabled and isCardEnabled are true. Third, isPaymentAllowed is
     * true, on any screen. For example, on the finish-order screen with commission on but
     * isCardEnabled false, the row appears only if isPaymentAllowed is true.
     */
    private void addBonusOption() {
        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = clientInfoProvider.getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (clientInfo == null ||
                !(paymentManager.isCommissionEnabled() && viewState == PaymentScreen.MAIN_SCREEN ||
                        paymentManager.isCommissionEnabled() &&
                                viewState == PaymentScreen.FINISH_ORDER_SCREEN &&
                                paymentManager.checkOrderEnabled() &&
                                paymentManager.isCardEnabled() ||
                        paymentManager.isPaymentAllowed())) {
            return;
        }

        bonusRow = new LinkToPaymentOptionView(getContext());
        bonusRow.setTitle(R.string.select_payment_options_bonus);
        bonusRow.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);

        bonusRow.setVisibility(VISIBLE);
        bonusRow.setIcon(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bonus, R.color.accent));
        bonusRow.setIconPadding(R.dimen.smallest_margin);
        bonusRow.setLinkIcon(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));

        // The subtitle is shown as used, in bold, when auto-payment is on or the limit is
        // positive. The limit must pass the positive test both as it is and after the int cast.
        // Otherwise the unused subtitle is shown in regular weight.
        if (paymentOptions != null &&
                (paymentOptions.isAutoPaymentEnabled() || paymentOptions.getLimitAmount() > 0) &&
                ((int) paymentOptions.getLimitAmount() > 0 || paymentOptions.isAutoPaymentEnabled())) {
            bonusRow.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
            bonusRow.setSubtitleTypeFaceBold(true);
        } else {
            bonusRow.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusRow.setSubtitleTypeFaceBold(false);
        }

        bonusRow.setClickListener(this::onBonusClicked);
        cardsContainer.addView(bonusRow);

        // The params are read after addView, because the LinearLayout container supplies
        // LinearLayout params only once the child is added. A null result leaves the default
        // spacing.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusRow.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

            // The referral row is added just before this one in refreshView. It appears only on
            // the main screen with referrals enabled, and then this top margin separates the two
            // rows.
            if (ReferralManager.getInstance().isReferralEnabled() && viewState == PaymentScreen.MAIN_SCREEN) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            }

            bonusRow.setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    /**
     * The event is logged only when a listener is set, so opening the bonus screen and its
     * analytics always go together.
     */
    private void onBonusClicked() {
        if (listener != null) {
            listener.onBonusOpened();
            AnalyticsTracker.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    /**
     * The referral/promo row exists only on the main screen and only when referrals are enabled;
     * otherwise referralRow keeps its earlier value.
     */
    private void addReferralOption() {
        if (!ReferralManager.getInstance().isReferralEnabled() ||
                viewState != PaymentScreen.MAIN_SCREEN) {
            return;
        }

        referralRow = new LinkToPaymentOptionView(getContext());

        updateReferralTitle();
        updateReferralSubtitle();

        referralRow.setVisibility(VISIBLE);
        referralRow.setIcon(GraphicsUtils.getColorTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
        referralRow.setIconPadding(R.dimen.smallest_margin);
        referralRow.setLinkIcon(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
        referralRow.setClickListener(this::onReferralClicked);
        cardsContainer.addView(referralRow);

        // With commission enabled, the spacing below this row comes from the bonus row's top
        // margin, so the referral row gets its own bottom margin only when commission is disabled.
        if (!PaymentManager.getInstance().isCommissionEnabled()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) referralRow.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                referralRow.setLayoutParams(layoutParams);
                requestLayout();
            }
        }
    }

    /**
     * Title priority is: an activated referral code, then a used promo code, then an unexpired
     * referral code, each upper-cased; otherwise the generic promo title resource.
     */
    private void updateReferralTitle() {
        if (referralRow == null) {
            return;
        }

        ReferralManager referralManager = ReferralManager.getInstance();

        if (referralManager.isReferralActivated()) {
            referralRow.setTitle(referralManager.getReferralCode().toUpperCase());
        } else if (referralManager.isPromoCodeUsed()) {
            referralRow.setTitle(referralManager.getPromoCode().toUpperCase());
        } else if (referralManager.hasReferralCode() &&
                !referralManager.isReferralCodeExpired()) {
            referralRow.setTitle(referralManager.getReferralCode().toUpperCase());
        } else {
            referralRow.setTitle(R.string.link_to_payment_option_promo_title);
        }
    }

    private void updateReferralSubtitle() {
        if (referralRow == null) {
            return;
        }

        ReferralManager referralManager = ReferralManager.getInstance();

        String promoCode = referralManager.getBonusValue();

        // The subtitle is bold when an unexpired referral code exists and getBonusValue is
        // non-empty, or when a promo code has been used. The local named promoCode actually holds
        // getBonusValue.
        if (referralManager.hasReferralCode() &&
                !referralManager.isReferralCodeExpired() && !TextUtils.isEmpty(promoCode) ||
                referralManager.isPromoCodeUsed()) {
            referralRow.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
            referralRow.setSubtitleTypeFaceBold(true);
        } else {
            referralRow.setSubtitle(R.string.menu_payment_item_subtitle);
            referralRow.setSubtitleTypeFaceBold(false);
        }
    }

    private void onReferralClicked() {
        if (listener != null) {
            listener.onReferralOpened();
            AnalyticsTracker.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * The cash row is left out when needsCardBinding is true. updateCashOption returns on the same
     * check before it touches cashRow.
     */
    private void addCashOption() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.needsCardBinding()) {
            return;
        }

        cashRow = new PaymentOptionsView(getContext());
        cashRow.setTitle(R.string.select_payment_options_cash);
        cashRow.setClickListener(this::onCashSelected);
        cardsContainer.addView(cashRow);
        cashRow.setRemoveCardImageVisibility(false);
    }

    /**
     * The cashless row is always created. Whether it is shown is decided later by
     * updateCashlessOption through isEntityMode.
     */
    private void addCashlessOption() {
        cashlessRow = new PaymentOptionsView(getContext());
        ClientInfoProvider clientInfoProvider = ClientInfoProvider.getInstance();
        ClientInfo clientInfo = clientInfoProvider.getClientInfo();
        // Corporate clients see their client name as the title, and the title is left unset when
        // client info is null. Other clients get the cashless string resource formatted with an
        // empty argument.
        if (clientInfoProvider.isCorporateClient()) {
            if (clientInfo != null) {
                cashlessRow.setTitle(clientInfo.getName());
            }
        } else
            cashlessRow.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        cashlessRow.setClickListener(this::onCashlessSelected);

        cardsContainer.addView(cashlessRow);

        String comment = getCashLessComment();

        // getCashLessComment returns an empty string when there is nothing to say. The comment is
        // shown only when it is non-empty and the client may view its balance; null clears any
        // earlier comment.
        if (!comment.isEmpty() &&
                clientInfo != null &&
                clientInfo.isTaxophoneCanViewBalance()) {
            cashlessRow.setComment(comment);
        } else {
            cashlessRow.setComment(null);
        }
    }

    /**
     * Each row's click and remove handlers capture their own card. The row goes into cardRows and
     * the container together, which keeps the index order that updateCardOptions relies on.
     */
    private void addSavedCard(final SavedCard card) {
        PaymentOptionsView row = new PaymentOptionsView(getContext());

        row.setClickListener((v) -> onCardSelected(card, v));
        row.setRemoveCardClickListener((v) -> onRemoveCardClicked(card, v));
        row.setTitle(card.getNumber());
        row.setComment(getContext().getString(R.string.select_payment_options_card_commission,
                PaymentManager.getInstance().getPaymentSuffix()));
        row.setRemoveCardImageVisibility(true);

        cardRows.add(row);
        cardsContainer.addView(row);
    }

    /**
     * Only the card id is stored in PaymentOptions; the clicked view is not used.
     */
    private void onCardSelected(SavedCard card, View view) {
        PaymentManager.getInstance().getPaymentOptions().setPaymentCard(card.getId());
        onPaymentOptionChanged();
    }

    /**
     * The card is remembered before the dialog opens, because the confirmation callback carries no
     * card. The context must be a FragmentActivity for the cast to succeed.
     */
    private void onRemoveCardClicked(SavedCard card, View view) {
        selectedPaymentOption = card;
        CardDeleteDialog paymentDeleteDialog = new CardDeleteDialog();
        paymentDeleteDialog.setListener(this);
        paymentDeleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                "CARD_DELETE_DIALOG_TAG");
    }

    private void onCashSelected(View view) {
        PaymentManager.getInstance().getPaymentOptions().setPaymentCash();
        onPaymentOptionChanged();
    }

    private void onCashlessSelected(View view) {
        PaymentManager.getInstance().getPaymentOptions().setPaymentCashless();
        onPaymentOptionChanged();
    }

    /**
     * Without a stored auth token, a toast is shown and the current selection is left unchanged.
     * Otherwise Google Pay is selected and two analytics calls are made.
     */
    private void onGooglePaySelected(View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
        } else {
            PaymentManager.getInstance().getPaymentOptions().setPaymentGpay();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEvent("on_gpay_select", bundle);
            AnalyticsTracker.getInstance().logGooglePaySelected();
            onPaymentOptionChanged();
        }
    }

    /**
     * The delayed fetch is skipped when isForceRefresh is true, when there is no order filter, or
     * when there is no stored token. Otherwise the progress dialog appears, the view waits
     * getTimeOut milliseconds, and then the card list is fetched on an io thread. Results arrive
     * on the main thread, and both outcomes dismiss the dialog and rebuild the list. Cancelling
     * the dialog disposes this chain through onProgressDismissed, so neither handler runs.
     */
    private void startTimeoutLoading() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isForceRefresh() ||
                !paymentManager.hasOrderFilter() ||
                !AuthManager.getInstance().hasStoredToken()) {
            return;
        }

        showProgressDialog();

        timeoutDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.fetchCardList(false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeoutFinished, this::onTimeoutError);
        subscriptions.add(timeoutDisposable);
    }

    /**
     * The delay is 2000 ms when hosted by FinishOrderActivity and 1000 ms in any other context.
     */
    private long getTimeOut() {
        if (getContext() instanceof FinishOrderActivity) {
            return 2000;
        }
        return 1000;
    }

    /**
     * After a failed fetch the error is logged and the list rebuilt. The add-card row that the
     * rebuild may have added is then hidden.
     */
    private void onTimeoutError(Throwable throwable) throws Exception {
        dismissProgressDialog();
        Logger.getInstance().logException(throwable);
        refreshOptions();
        if (addCardRow != null && addCardRow.getVisibility() == VISIBLE) {
            addCardRow.setVisibility(GONE);
        }
    }

    /**
     * The fetched list itself is not used; refreshOptions reads the cards again from
     * PaymentManager.
     */
    private void onTimeoutFinished(List<SavedCard> savedCards) throws Exception {
        dismissProgressDialog();
        refreshOptions();
    }

    /**
     * Replaces the card rows with one row per card from getCardList, then styles them against the
     * current selection. The flag is set only for the duration of the rebuild, so a nested call
     * does nothing.
     */
    private void reloadCards() {
        if (cardsUpdating) {
            return;
        }

        cardsUpdating = true;
        paymentOptions = PaymentManager.getInstance().getCardList();

        clearCardRows();

        for (SavedCard paymentOption : paymentOptions) {
            addSavedCard(paymentOption);
        }

        updateCardOptions();

        cardsUpdating = false;
    }

    /**
     * Each call replaces the previous cards-loaded subscription. The current one is dropped when
     * the view is detached.
     */
    private void getAddingCardUpdates() {
        if (addingCardDisposable != null) {
            subscriptions.remove(addingCardDisposable);
        }
        // Each emission is a boolean. onCardAddSuccess rebuilds the list every time but shows the
        // success toast only for true. An error ends this subscription through onAddCardFailed.
        Disposable clientRegistrationDisposable = PaymentManager.getInstance().getCardsLoadedSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> PaymentOptionsListView.this.onCardAddSuccess(loaded),
                        throwable -> PaymentOptionsListView.this.onAddCardFailed(throwable));
        addingCardDisposable = clientRegistrationDisposable;
        subscriptions.add(clientRegistrationDisposable);
    }

    private void getDeletingCardUpdates() {
        // Any value from getOrderResultSubject is treated as a completed deletion, and the boolean
        // itself is ignored. An error goes to onDeleteCardFailed.
        Disposable clientRegistrationDisposable = PaymentManager.getInstance().getOrderResultSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> PaymentOptionsListView.this.onCardDeleted(deleted),
                        throwable -> PaymentOptionsListView.this.onDeleteCardFailed(throwable));
        subscriptions.add(clientRegistrationDisposable);
    }

    /**
     * Removes the card rows and appends a disabled bank-card row with a spinner in their place.
     * The next clearCardRows, reached through reloadCards, removes it again.
     */
    private void showCardsLoading() {
        clearCardRows();
        cardsLoadingRow = new PaymentOptionsView(getContext());
        cardsLoadingRow.bindItem(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false, false);
        cardsLoadingRow.setTitle(R.string.select_payment_options_updating_cards);
        cardsLoadingRow.setActiveTitle(false);
        cardsLoadingRow.setCardProgress(true);
        cardsLoadingRow.setRemoveCardImageVisibility(false);
        cardsContainer.addView(cardsLoadingRow);
    }

    /**
     * Removes only the loading row and the card rows, leaving the other option rows in place.
     * cardRows is emptied so that its indices line up with the next card list.
     */
    private void clearCardRows() {
        cardsContainer.removeView(cardsLoadingRow);
        for (View v : cardRows) {
            cardsContainer.removeView(v);
        }
        cardRows.clear();
    }

    public void refreshOptions() {
        refreshView();
    }

    @Override
    public void refreshView() {
        cardsContainer.removeAllViews();
        addReferralOption();
        addBonusOption();
        addCashlessOption();
        addCashOption();
        addGooglePayOption();
        checkCardUpdates();
        addCardOption();
        updateAllOptions();
        showCashlessProgress();
        refreshParentView();
        showContent(this);
    }

    /**
     * Makes the rebuilt list visible.
     */
    private void showContent(View content) {
        content.setVisibility(VISIBLE);
    }

    /**
     * Public entry point that starts an add-card refresh. It asks PaymentManager to load the list,
     * shows the loading row, listens for the cards-loaded result and scrolls so the loading row is
     * in view.
     */
    public void startAddCardFlow() {
        PaymentManager.getInstance().loadPaymentList();
        showCardsLoading();
        getAddingCardUpdates();
        scrollToBottom();
    }

    /**
     * Chooses one of three cases. If payments are loading, it shows the loading row and waits for
     * the add result. If a transaction is in progress, it shows the loading row and waits for the
     * delete result. Otherwise it builds the card rows at once. Nothing happens without an order
     * filter or when card binding is needed.
     */
    private void checkCardUpdates() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (!paymentManager.hasOrderFilter() || paymentManager.needsCardBinding()) {
            return;
        }

        if (paymentManager.isPaymentsLoading()) {
            showCardsLoading();
            getAddingCardUpdates();
        } else if (paymentManager.isTransactionInProgress()) {
            showCardsLoading();
            getDeletingCardUpdates();
        } else {
            reloadCards();
        }
    }

    /**
     * Reverses the loading state that onPaymentInfoChanged set. It stops the bonus and cashless
     * spinners and fills in their current values.
     */
    public void onOptionsDialogClosed() {
        refreshBonusOption();
        hideCashlessProgress();
    }

    private void hideCashlessProgress() {
        if (cashlessRow != null) {
            cashlessRow.setCardProgress(false);
            updateCashlessAmount();
        }
    }

    private void refreshBonusOption() {
        // Bonus values are refreshed only on the main screen.
        if (bonusRow != null && viewState == PaymentScreen.MAIN_SCREEN) {
            bonusRow.setValueLoading(false);
            updateBonusValue();
        }
    }

    private void showCashlessProgress() {
        // cashlessRow is non-null here because refreshView calls addCashlessOption first.
        if (!userDataLoaded && viewState == PaymentScreen.MAIN_SCREEN) {
            cashlessRow.setCardProgress(true);
        }
    }

    private void refreshParentView() {
        // Looks two levels up for the menu view and asks it to re-request payment options. Any
        // other layout nesting skips this.
        ViewParent parent = getParent().getParent();
        if (parent instanceof PaymentOptionsMenuView) {
            ((PaymentOptionsMenuView) parent).requestPaymentOptions();
        }
    }

    private void subscribeUserData() {
        // No subscribeOn is given, and results are moved to the main thread. Each emission
        // re-enables the add-card button and the boolean is ignored; errors are only logged.
        userDataSubscription = PaymentManager.getInstance().getCardsSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((value) -> PaymentOptionsListView.this.onUserDataLoaded(value),
                        (throwable) -> Logger.getInstance().logException(throwable));
    }

    private void unsubscribeUserData() {
        if (userDataSubscription != null) {
            userDataSubscription.dispose();
            userDataSubscription = null;
        }
    }

    /**
     * The emitted value is ignored; any emission counts as user data having loaded.
     */
    private void onUserDataLoaded(Boolean value) throws Exception {
        updateAddCardButton(true);
    }

    @Override
    public void onCardDeleteConfirmed() {
        PaymentManager.getInstance().startPayment(selectedPaymentOption);
        showCardsLoading();
        getDeletingCardUpdates();
    }

    /**
     * A CardForGate result with isFeatureF off tells the listener that adding was cancelled; with
     * it on, the agreement dialog opens. A SavedCard result opens the dialog only when isFeatureF
     * is on. Any other type does nothing.
     */
    private void onCardAdded(CardBinding card) throws Exception {
        if (card instanceof CardForGate) {
            if (!PaymentManager.getInstance().isFeatureF()) {
                if (listener != null) {
                    listener.onAddCardCancelled();
                }

                return;
            }
        } else if (!(card instanceof SavedCard) || !PaymentManager.getInstance().isFeatureF()) {
            return;
        }

        showCardAgreementDialog();
    }

    /**
     * When isFeatureF is on, the agreement dialog is shown even after an error; otherwise the
     * listener hears that adding was cancelled. The error is logged in both cases.
     */
    private void onAddCardError(Throwable throwable) throws Exception {
        if (PaymentManager.getInstance().isFeatureF()) {
            showCardAgreementDialog();
        } else {
            if (listener != null) {
                listener.onAddCardCancelled();
            }
        }

        Logger.getInstance().logException(throwable);
    }

    /**
     * Created once per view. It is cancelable, and its dismiss listener stops the pending delayed
     * fetch.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener((dialog) -> onProgressDismissed(dialog));
        }
    }

    private void showProgressDialog() {
        // The isShowing checks let show and dismiss be called repeatedly without side effects.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on every dismissal, whether the user cancels or a fetch result dismisses it. The inner
     * dismiss then does nothing because the dialog is no longer showing.
     */
    private void onProgressDismissed(DialogInterface dialog) {
        dismissProgressDialog();
        disposeTimeout();
    }

    /**
     * The field is cleared only when the subscription was still active.
     */
    private void disposeTimeout() {
        if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
    }

    private void onCardDeleted(Boolean deleted) throws Exception {
        onCardDeleteSuccess();
    }

    /**
     * After any successful deletion, the card rows are rebuilt and the selection resets to cash,
     * even if the removed card was not the selected one. Listeners are then notified and a toast
     * confirms.
     */
    private void onCardDeleteSuccess() {
        reloadCards();
        PaymentManager.getInstance().getPaymentOptions().setPaymentCash();
        onPaymentOptionChanged();
        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    private void onAddCardClicked(PaymentManager paymentManager, View view) {
        int max = paymentManager.getMaxCardCount();

        // A maximum of 0 means there is no limit. With a maximum of 3, a count of 3 shows the
        // limit toast and stops, while a count of 2 dims the button and continues.
        if (max != 0 &&
                paymentManager.getPaymentCount() >= max) {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
            return;
        }

        updateAddCardButton(false);

        onAddCardRequested();
    }

    private void onCardAddSuccess(boolean loaded) {
        // The full list is rebuilt for every result, which removes the loading row. The toast,
        // analytics and button reset happen only when loaded is true.
        refreshOptions();

        if (loaded) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();

            updateAddCardButton(true);

            AnalyticsTracker.getInstance().logEvent("on_card_add", new Bundle());
            AnalyticsTracker.getInstance().logCardAdded();
        }
    }

    private void onDeleteCardFailed(Throwable throwable) {
        // Rebuilding the card rows removes the loading row left by onCardDeleteConfirmed.
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        Logger.getInstance().logException(throwable);
    }

    private void onAddCardFailed(Throwable throwable) {
        // Rebuilding the card rows removes the loading row, and the add button is enabled again so
        // the user can retry.
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        Logger.getInstance().logException(throwable);
        updateAddCardButton(true);
    }

    /**
     * Builds up to two lines. The first shows the available limit when a currency symbol exists
     * and isUseMinBalance is true; with price formatting, it uses the formatted commission rate,
     * and otherwise the currency symbol. The second shows the minimum balance when
     * isUseMinBalanceForUseCashless is true. Its newline is added even when the first line was
     * skipped, and the text then starts with a line break.
     */
    private String getCashLessComment() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo == null) {
            return "";
        }

        StringBuilder comment = new StringBuilder();
        PaymentManager paymentManager = PaymentManager.getInstance();

        String currencySymbol = paymentManager.getCurrencySymbol();

        if (!TextUtils.isEmpty(currencySymbol) && clientInfo.isUseMinBalance()) {
            String availableLimit;

            if (OrderManager.getInstance().isPriceFormattingEnabled()) {
                availableLimit = paymentManager.formatPrice(paymentManager.getCommissionRate());
                availableLimit = getContext().getString(R.string.activity_balance_cashless_available, availableLimit);
            } else {
                availableLimit = getContext().getString(R.string.activity_balance_cashless_available, currencySymbol);
            }

            comment.append(availableLimit);
        }

        if (clientInfo.isUseMinBalanceForUseCashless()) {
            // The minimum balance is formatted with getCurrencyFormat. With price formatting
            // enabled, this value is replaced by the formatted getMinimalAmount and is used only
            // for the emptiness check.
            String minimalAmount = String.format(paymentManager.getCurrencyFormat(), clientInfo.getMinBalanceForCashless());

            if (!TextUtils.isEmpty(minimalAmount)) {
                comment.append("\n");

                if (OrderManager.getInstance().isPriceFormattingEnabled()) {
                    minimalAmount = PaymentManager.getInstance().formatPrice(PaymentManager.getInstance().getMinimalAmount());
                    minimalAmount = getContext().getString(R.string.activity_balance_cashless_min_limit, minimalAmount);
                } else {
                    minimalAmount = getContext().getString(R.string.activity_balance_cashless_min_limit, minimalAmount);
                }

                comment.append(minimalAmount);
            }
        }

        return comment.toString();
    }

    private void scrollToBottom() {
        // Works only when the container's direct parent is a ScrollView. The 500 ms delay lets the
        // rows just added be laid out before scrolling to the end.
        if (cardsContainer.getParent() instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) cardsContainer.getParent();

            scrollView.postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 500);
        }
    }

    private void updateBonusValue() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo == null) {
            return;
        }

        // A value is shown only for corporate clients who may view their balance. With
        // auto-payment on, the value is cleared. A positive getAmountLimit is formatted with
        // getPaymentTag; otherwise the value is cleared and the subtitle switches to the no-bonus
        // text.
        if (bonusRow != null && clientInfo.isTaxophoneCanViewBalance() && ClientInfoProvider.getInstance().isCorporateClient()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

            if (paymentOptions != null && paymentOptions.isAutoPaymentEnabled()) {
                bonusRow.setValue(null);
                return;
            }

            double bonusAmount = PaymentManager.getInstance().getAmountLimit();
            if (bonusAmount > 0) {
                bonusRow.setValue(String.format(PaymentManager.getInstance().getPaymentTag(), bonusAmount));
            } else {
                bonusRow.setValue(null);
                bonusRow.setSubtitle(R.string.no_bonus_str);
            }
        } else {
            bonusRow.setValue(null);
        }
    }

    private void updateCashlessAmount() {
        if (cashlessRow == null) {
            return;
        }
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        if (clientInfo == null) {
            return;
        }

        String amount = null;
        // When the client may not view the balance, amount stays null and setAmount clears any
        // earlier figure.
        if (clientInfo.isTaxophoneCanViewBalance()) {
            if (OrderManager.getInstance().isPriceFormattingEnabled()) {
                amount = PaymentManager.getInstance().formatPrice(clientInfo.getBalance());
            } else {
                amount = PaymentManager.getInstance().formatAmount(clientInfo.getBalance());
            }
        }

        cashlessRow.setAmount(amount);
    }

    /**
     * Card rows are not handled here; updateCardOptions styles them separately.
     */
    private void updateAllOptions() {
        updateCashlessOption();
        updateCashOption();
        updateGooglePayOption();
    }

    private void updateCashlessOption() {
        // The cashless row is visible only in entity mode. It counts as selected for either a
        // cashless or a non-cash payment type. An unselected row gets a disabled-tinted icon, an
        // inactive radio icon and 35% alpha; the same pattern is used for the other rows.
        boolean isCorpMode = PaymentManager.getInstance().isEntityMode();
        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment()
                || PaymentManager.getInstance().getPaymentOptions().isNonCashPayment();

        cashlessRow.setVisibility(isCorpMode ? VISIBLE : GONE);
        cashlessRow.bindItem(isSelected
                        ? GraphicsUtils.getAccentDrawable(R.drawable.ic_beznal)
                        : GraphicsUtils.getColorTintedDrawable(R.drawable.ic_beznal, R.color.icon_disabled_color),
                false, true);
        cashlessRow.setActiveTitle(isSelected);
        if (isSelected) {
            cashlessRow.setCheckIcon(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active));
        } else {
            cashlessRow.setCheckIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
        cashlessRow.setAlpha(isSelected ? 1f : 0.35f);
    }

    private void updateCashOption() {
        // Same condition under which addCashOption skips creating cashRow.
        if (PaymentManager.getInstance().needsCardBinding()) {
            return;
        }

        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isCashPayment();

        cashRow.bindItem(isSelected
                        ? GraphicsUtils.getAccentDrawable(R.drawable.ic_cash)
                        : GraphicsUtils.getColorTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color),
                false, false);
        cashRow.setActiveTitle(isSelected);
        if (isSelected) {
            cashRow.setCheckIcon(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active));
        } else {
            cashRow.setCheckIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
        cashRow.setAlpha(isSelected ? 1f : 0.35f);
    }

    private void updateGooglePayOption() {
        // googlePayRow can be null when isForceRefresh kept addGooglePayOption from creating it.
        if (!PaymentManager.getInstance().canUsePaymentCard() || googlePayRow == null) {
            return;
        }

        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isGpayPayment();

        googlePayRow.setActiveTitle(isSelected);
        googlePayRow.setCheckIcon(isSelected
                ? GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        // A selected row shows the Google Pay mark as drawn. When unselected, recolorDrawable is
        // called with the disabled color and white.
        googlePayRow.bindItem(isSelected
                        ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                        : GraphicsUtils.recolorDrawable(R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color, Color.parseColor("#FFFFFF")),
                true, false);
        googlePayRow.setAlpha(isSelected ? 1f : 0.35f);
    }

    private void updateCardOptions() {
        // Pairs the card at index i with the row at index i. With 2 cards, rows 0 and 1 are
        // styled. The method returns at once if either list is empty.
        if (paymentOptions.size() == 0 || cardRows.size() == 0) {
            return;
        }

        for (int i = 0; i < paymentOptions.size(); i++) {
            updateCardIcon(paymentOptions.get(i), cardRows.get(i));
        }
    }

    private void updateCardIcon(SavedCard card, PaymentOptionsView paymentOptionsView) {
        Drawable imageDrawable;
        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isCardSelected(card.getId());

        // When selected, Visa and Mastercard use their own drawables unchanged and an unknown
        // brand uses the accent-colored card icon. Any unselected card is tinted with the disabled
        // color.
        if (card.isVisa()) {
            int visaImage = R.drawable.ic_visa;
            imageDrawable = !isSelected ?
                    GraphicsUtils.getColorTintedDrawable(visaImage, R.color.icon_disabled_color)
                    : getResources().getDrawable(visaImage);
        } else if (card.isMastercard()) {
            int mastercardImage = R.drawable.ic_mastercard;
            imageDrawable = isSelected ? getResources().getDrawable(mastercardImage)
                    : GraphicsUtils.getColorTintedDrawable(mastercardImage, R.color.icon_disabled_color);
        } else {
            int unknownImage = R.drawable.ic_bank_card;
            imageDrawable = isSelected ?
                    GraphicsUtils.getAccentDrawable(unknownImage)
                    : GraphicsUtils.getColorTintedDrawable(unknownImage, R.color.icon_disabled_color);
        }

        paymentOptionsView.bindItem(imageDrawable, false, false);
        paymentOptionsView.setActiveTitle(isSelected);
        if (isSelected) {
            paymentOptionsView.setCheckIcon(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active));
        } else {
            paymentOptionsView.setCheckIcon(ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        }
        paymentOptionsView.setAlpha(isSelected ? 1f : 0.35f);
    }

    private void onAddCardRequested() {
        // Without a stored token the button is re-enabled right away, because no binding request
        // will follow to restore it.
        if (!AuthManager.getInstance().hasStoredToken()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            updateAddCardButton(true);
            return;
        }

        startAddingCard();
    }

    private void startAddingCard() {
        CardForGate newCard = new CardForGate("", "", "", "");

        // The binding result goes to onCardAdded and any error to onAddCardError. Both run on the
        // main thread, and the subscription is disposed on detach.
        Disposable cardBindingDisposable = PaymentManager.getInstance().fetchCardBinding(newCard)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((cardBinding) -> PaymentOptionsListView.this.onCardAdded(cardBinding),
                        (error) -> PaymentOptionsListView.this.onAddCardError(error));
        subscriptions.add(cardBindingDisposable);
    }

    private void showCardAgreementDialog() {
        CardAgreementDialog bankCardAgreementDialog = new CardAgreementDialog();

        // Not cancelable, so the dialog closes only through the agree or decline callbacks. The
        // context must be a FragmentActivity.
        bankCardAgreementDialog.setCancelable(false);
        bankCardAgreementDialog.setListener(getCardAgreementDialogListener());
        bankCardAgreementDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    private CardAgreementDialog.Listener getCardAgreementDialogListener() {
        return new CardAgreementDialog.Listener() {

            // Declining re-enables the add-card button.
            @Override
            public void onDeclined() {
                updateAddCardButton(true);
            }

            @Override
            public void onAgreed() {
                if (listener != null) {
                    listener.onAddCardCancelled();
                }
            }
        };
    }

    /**
     * Every way out of the add flow (missing token, agreement declined, success, failure,
     * user-data update) calls this with true to enable the button again. A null addCardRow is
     * ignored.
     */
    private void updateAddCardButton(boolean clickable) {
        if (addCardRow != null) {
            // The title is reset on every call. The disabled state also turns off clicks, so
            // repeated taps are ignored while a binding is pending.
            addCardRow.setTitle(R.string.select_payment_options_add_card);
            if (clickable) {
                addCardRow.bindItem(GraphicsUtils.getAccentDrawable(R.drawable.ic_add_card), false, false);
                addCardRow.setActiveTitle(true);
                addCardRow.setCheckIcon(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card));
                addCardRow.setClickable(true);
            } else {
                addCardRow.bindItem(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
                addCardRow.setActiveTitle(false);
                addCardRow.setCheckIcon(GraphicsUtils.getTintedDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
                addCardRow.setClickable(false);
            }

        }
    }

    /**
     * Returns false when the current payment type is null. Otherwise it returns true whenever the
     * type differs from the one captured at construction, including when that initial type was
     * null.
     */
    public boolean hasSelectionChanged() {
        String currentPaymentOptionsKey = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        if (currentPaymentOptionsKey != null) {
            return !currentPaymentOptionsKey.equals(initialPaymentOptionsKey);
        }
        return false;
    }

    private void initView() {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_payment_options_list_view, this, true);
        cardsContainer = rootView.findViewById(R.id.payment_options_list_layout);
        // Captured once, when the view is constructed, so later refreshes do not move the baseline
        // that hasSelectionChanged uses.
        initialPaymentOptionsKey = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        AnalyticsTracker.getInstance().logPaymentOptionsOpened();
        initProgressDialog();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The user-data subscription starts before the delayed card fetch.
        subscribeUserData();
        startTimeoutLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes every pooled subscription and closes the dialog. It reports the current card
        // count to analytics and disposes the user-data subscription before detaching.
        subscriptions.clear();
        dismissProgressDialog();
        List<SavedCard> cardList = PaymentManager.getInstance().getCardList();
        AnalyticsTracker.getInstance().setHasBankCard(cardList.size());
        unsubscribeUserData();
        super.onDetachedFromWindow();
    }

    /**
     * Puts the bonus and cashless rows into a loading state until onOptionsDialogClosed restores
     * them. The bonus value is blanked only when auto-payment is off and the limit is exactly 0.
     */
    public void onPaymentInfoChanged() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (bonusRow != null && paymentOptions != null) {
            if (!paymentOptions.isAutoPaymentEnabled() && paymentOptions.getLimitAmount() == 0) {
                bonusRow.setValue(null);
                bonusRow.setValueLoading(true);
            }
        }

        if (cashlessRow != null) {
            cashlessRow.setAmount(null);
            cashlessRow.setCardProgress(true);
        }
    }

    private void logPaymentOptionChange() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEvent("on_payment_option_change", bundle);
    }

    /**
     * Recalculates amounts when the options are not ready to pay. On the finish-order screen with
     * isFeatureD, onPaymentOptionsUpdated fires before any restyling. onPaymentOptionsChanged
     * always fires, so a listener must be set before any row is clicked. The change is logged only
     * on the finish-order screen.
     */
    private void onPaymentOptionChanged() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        if (!options.isReadyToPay()) {
            options.recalculateAmounts();
        }

        if (viewState == PaymentScreen.FINISH_ORDER_SCREEN && paymentManager.isFeatureD()) {
            listener.onPaymentOptionsUpdated();
        }

        updateAllOptions();
        updateCardOptions();
        listener.onPaymentOptionsChanged();

        if (viewState == PaymentScreen.FINISH_ORDER_SCREEN) {
            logPaymentOptionChange();
        }
    }

    /**
     * Takes effect on the next refreshView, through showCashlessProgress.
     */
    public void setUserDataLoadComplete(boolean value) {
        this.userDataLoaded = value;
    }

    public void setViewState(PaymentScreen state) {
        this.viewState = state;
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks from the list to its host: the selection changed, the finish-order update fired,
     * adding a card ended without a card, or the bonus or referral screen was requested.
     */
    public interface PaymentOptionsListener {
        void onPaymentOptionsUpdated();

        void onAddCardCancelled();

        void onBonusOpened();

        void onReferralOpened();

        void onPaymentOptionsChanged();
    }

}
