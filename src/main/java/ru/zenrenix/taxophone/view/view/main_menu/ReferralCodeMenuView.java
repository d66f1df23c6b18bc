/*
 * An Android view that lists the codes held by the ReferralManager singleton, lets the user select
 * one and hosts a code input field. refreshView starts an asynchronous pass that re-registers
 * every stored code on an io thread. Meanwhile a progress overlay is shown and both list touches
 * and the input are blocked until onCodesLoaded or onCodesLoadFailed runs on the main thread. The
 * selection itself is stored in ReferralManager as a promo type or a referral id, so the adapter
 * and input view are refreshed after each change. A CodeListener is told about bonus changes,
 * close requests and whether the list overflows its height.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.promocode.PromoCode;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.ItemDecorations;
import ru.zenrenix.taxophone.view.adapters.PromoCodesAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class ReferralCodeMenuView extends BaseViewSwapLayout implements ReferralEditTextView.CodeAddListener {

    private TextView availableMsgView;
    private RecyclerView codesRecyclerView;
    private ReferralEditTextView codeInputView;
    private ProgressBar progressBar;
    private View checkBackground;
    private PromoCodesAdapter codesAdapter;
    private CodeListener listener;
    /**
     * Set to false by showLoading and back to true by hideLoading. The list's touch interceptor
     * reads it to swallow touches during a load.
     */
    private boolean inputEnabled = true;
    /**
     * Holds the latest load stream so onDetachedFromWindow can dispose it. Each loadCodes call
     * that subscribes overwrites it.
     */
    private io.reactivex.disposables.Disposable subscription;

    public interface CodeListener {
        void onBonusChanged();

        void onCloseRequested();

        void onScrollableChanged(boolean scrollable);
    }

    public ReferralCodeMenuView(Context context) {
        super(context);
        initViews();
    }

    private void sendCodeSelectedEvent() {
        AnalyticsTracker.getInstance().logEvent("on_code_selected", new Bundle());
    }

    private void scrollToSelectedCode() {
        int selectedPosition = getSelectedCodePosition();
        // getSelectedCodePosition returns -1 when nothing matches, so the list is left where it
        // is.
        if (selectedPosition > -1)
            codesRecyclerView.scrollToPosition(selectedPosition);
    }

    private void updateMessageTopMargin() {
        int screenHeight = ScreenUtils.getScreenHeight();

        ViewGroup.MarginLayoutParams headerLayoutParams = (ViewGroup.MarginLayoutParams) availableMsgView.getLayoutParams();

        // The margin is skipped when the message view has no layout params.
        if (headerLayoutParams != null) {
            // Half of the remaining height divided by 2.5 and truncated. For example, 1920 screen
            // minus a 160 header minus a 240 bottom height gives 1520, and 1520 / 2.5 = 608.
            int messageTopMargin = (int) ((screenHeight
                    - (int) getResources().getDimension(R.dimen.header_view_height)
                    - (int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height)) / 2.5);

            headerLayoutParams.topMargin = messageTopMargin;
            availableMsgView.setLayoutParams(headerLayoutParams);
            availableMsgView.requestLayout();
        }
    }

    private void updateAvailableMessage() {
        List<PromoCode> referrals = ReferralManager.getInstance().getReferrals();

        if (referrals != null && !referrals.isEmpty()) {
            availableMsgView.setText(R.string.link_to_payment_option_promo_available_msg);
            availableMsgView.setVisibility(VISIBLE);
        } else {
            availableMsgView.setText(null);
            // INVISIBLE rather than GONE keeps the message's space in the layout when there are no
            // codes.
            availableMsgView.setVisibility(INVISIBLE);
        }
    }

    private void reloadCodes() {
        List<PromoCode> referrals = ReferralManager.getInstance().getReferrals();

        codesAdapter.setCodes(referrals);
        codesAdapter.notifyDataSetChanged();
        // The listener hears about the list's overflow state after every reload.
        notifyScrollableChanged();
    }

    private void notifyScrollableChanged() {
        if (listener != null) {
            listener.onScrollableChanged(hasScrollableCodes());
        }
    }

    private int getSelectedCodePosition() {
        String codeType = ReferralManager.getInstance().getPromoType();
        List<PromoCode> referrals = ReferralManager.getInstance().getReferrals();

        // Returns the index of the first code equal to the stored promo type, ignoring case. For
        // example, type "abc" with codes [null, "X", "ABC"] gives 2. An empty type or an empty
        // list gives -1.
        if (referrals != null && !referrals.isEmpty() && !codeType.isEmpty()) {
            int size = referrals.size();
            for (int i = 0; i < size; i++) {
                PromoCode promoCode = referrals.get(i);
                if (promoCode.getCode() != null && promoCode.getCode().equalsIgnoreCase(codeType))
                    return i;
            }
        }
        return -1;
    }

    private void loadCodes() {
        showLoading();
        ReferralManager referralManager = ReferralManager.getInstance();
        List<PromoCode> referrals = referralManager.getReferrals();
        // With no stored codes nothing is subscribed and the overlay is removed at once. Otherwise
        // the list is emitted once, fanned out on the io scheduler, passed item by item through
        // CodeStoreUpdater, collected back into a list and delivered on the main thread.
        if (referrals != null && !referrals.isEmpty())
            subscription = io.reactivex.Flowable.just(referrals)
                    .flatMap(referral -> io.reactivex.Flowable.fromIterable(referral)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .map((io.reactivex.functions.Function<Object, Object>) new CodeStoreUpdater(referralManager))
                            .toList()
                            .toFlowable()
                    )
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onCodesLoaded, this::onCodesLoadFailed);
        else
            hideLoading();
    }

    /**
     * Must be paired with hideLoading, which both the success and the failure callbacks call.
     * Otherwise the input and the list stay locked.
     */
    private void showLoading() {
        progressBar.setVisibility(VISIBLE);
        checkBackground.setVisibility(VISIBLE);
        codeInputView.setInteractionEnabled(false);
        inputEnabled = false;
    }

    private void hideLoading() {
        progressBar.setVisibility(GONE);
        checkBackground.setVisibility(GONE);
        codeInputView.setInteractionEnabled(true);
        inputEnabled = true;
    }

    private void initViews() {
        // Inflating with attachToRoot true adds the layout to this view, so the lookups below
        // search this view's children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);
        codeInputView = rootView.findViewById(R.id.payment_options_referral_edit);
        codeInputView.setCodeAddListener(this);

        availableMsgView = rootView.findViewById(R.id.payment_options_referral_available_msg);
        codesRecyclerView = rootView.findViewById(R.id.payment_options_referral_codes_available);

        progressBar = rootView.findViewById(R.id.code_check_wait_bar);
        checkBackground = rootView.findViewById(R.id.code_check_background);

        // The adapter has to exist before initCodesList attaches it to the RecyclerView. Its
        // initial reloadCodes finds the listener still null, so no scroll callback fires during
        // construction.
        initCodesAdapter();
        initCodesList();

        updateMessageTopMargin();
    }

    private void initCodesAdapter() {
        codesAdapter = new PromoCodesAdapter();
        reloadCodes();

        codesAdapter.setOnCodeClickListener(i -> onCodeClicked(i));
    }

    private void initCodesList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        codesRecyclerView.setLayoutManager(layoutManager);
        codesRecyclerView.setAdapter(codesAdapter);
        // swallow touches on the list while codes are being checked
        codesRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Returning true intercepts the event, so list items receive no touches while a
                // load is in progress.
                return !inputEnabled;
            }
        });

        int spacing = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
        ItemDecorations.SpacingItemDecoration spacingItemDecoration = new ItemDecorations.SpacingItemDecoration(spacing, 0);
        codesRecyclerView.addItemDecoration(spacingItemDecoration);
    }

    /**
     * The emitted list is ignored. The view rereads the codes from ReferralManager instead and
     * unlocks input only after redrawing.
     */
    private void onCodesLoaded(List x) throws Exception {
        reloadCodes();
        updateAvailableMessage();
        hideLoading();
        codeInputView.refreshView();
    }

    private void onCodesLoadFailed(Throwable tr) throws Exception {
        // The UI is unlocked even on failure, so a failed load never leaves the overlay up.
        hideLoading();
        Logger.getInstance().logException(tr);
    }

    private void onCodeClicked(int position) {
        // An out-of-range position skips selection and the analytics event, but the listener still
        // receives onBonusChanged.
        if (position < ReferralManager.getInstance().getReferrals().size() && position >= 0) {
            selectCode(position);
            sendCodeSelectedEvent();
        }
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    public void updateInputVisibility() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();

        boolean promoCodesUsable = clientInfo != null && clientInfo.isPromoCodesUsable();
        boolean referralCodesUsable = clientInfo != null && clientInfo.isReferralCodesUsable();

        boolean isPromoEnabled = ReferralManager.getInstance().isPromoEnabled();

        // Input is hidden when promoCodesUsable is false and either referralCodesUsable is false
        // or a promo is already enabled; null client info counts as both flags false.
        if (!promoCodesUsable && (!referralCodesUsable || isPromoEnabled)) {
            codeInputView.setVisibility(GONE);
        } else {
            // The input is refreshed before it is shown so it appears with the current manager
            // state.
            codeInputView.refreshView();
            codeInputView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onCodeAdded() {
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    @Override
    public void onCodeRemoved() {
        // A removal redraws the list and the message but does not notify the listener.
        reloadCodes();
        updateAvailableMessage();
    }

    @Override
    protected void refreshView() {
        // loadCodes is asynchronous. The synchronous updates below show the stored codes
        // immediately, and onCodesLoaded repeats them when the stream finishes.
        // scrollToSelectedCode therefore works on the list as reloaded here.
        loadCodes();
        updateInputVisibility();
        updateAvailableMessage();
        reloadCodes();
        scrollToSelectedCode();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposing stops a pending load from calling back into views that are no longer attached.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.onDetachedFromWindow();
    }

    public boolean hasScrollableCodes() {
        int rangeHeight = codesRecyclerView.computeVerticalScrollRange();
        int scrollViewHeight = codesRecyclerView.getHeight();
        // The list counts as scrollable only when its content range strictly exceeds its visible
        // height. Equal values count as not scrollable.
        return rangeHeight > scrollViewHeight;
    }

    public void setListener(CodeListener listener) {
        this.listener = listener;
    }

    public boolean handleBackPress() {
        // The back press is consumed only when a listener is set and isViewLaidOut() is true.
        // Otherwise it returns false so the caller handles it.
        if (listener != null && isViewLaidOut()) {
            listener.onCloseRequested();
            return true;
        } else
            return false;
    }

    public void selectCode(int position) {
        ReferralManager referralManager = ReferralManager.getInstance();

        List<PromoCode> promoCodes = referralManager.getReferrals();

        // Positions outside the stored list are ignored without any change.
        if (position < promoCodes.size() && position >= 0) {
            PromoCode referral = promoCodes.get(position);
            // Codes with empty text are ignored.
            if (referral != null && !TextUtils.isEmpty(referral.getCode())) {
                // A "referral" code becomes the promo type and the referral id is cleared. A
                // "promo" code becomes the referral id and the promo type is reset to empty. Any
                // other kind leaves the manager unchanged, but the list and input are still
                // redrawn.
                if ("referral".equals(referral.getKind())) {
                    referralManager.setPromoType(referral.getCode());
                    referralManager.clearReferralId();
                } else if ("promo".equals(referral.getKind())) {
                    referralManager.setReferralId(referral.getCode());
                    referralManager.setPromoType("");
                }
                // Every row and the input view are redrawn so they reflect the manager's new
                // selection.
                codesAdapter.notifyDataSetChanged();
                codeInputView.refreshView();
            }
        }
    }
}
