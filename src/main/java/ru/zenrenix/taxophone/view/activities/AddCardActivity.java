/*
 * Lets the user enter a payment card and binds it to the current client's account. AddCardFragment
 * reports each field through the listener callbacks into four strings. onSubmit checks them, locks
 * the fragment and sends them with the client id through PaymentManager on an io thread, while
 * bindDisposable tracks the running request. Results come back on the main thread: success closes
 * the screen with RESULT_OK, and an error unlocks the fields for another try. onDestroy disposes
 * the request so that no callback reaches a destroyed screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.analytics.events.ActivityNames;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.orderhistory.AddCardFragment;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.view.activities.base.AppRestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType;

/**
 * The card form (AddCardFragment). The card is bound to the client's account by the payment
 * service; on success the screen closes with RESULT_OK for request code 421. It uses the payment
 * authorisation screen's layout: a top bar, a progress bar and a fragment container.
 */
public class AddCardActivity extends AppRestartActivity implements AddCardFragment.AddCardListener {
    /**
     * Both static starters use this code, so callers match the result against it in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_CARD = 421;

    private AddCardFragment cardFragment;
    /**
     * While this is non-null and not disposed a bind request is running, and onSubmit uses that to
     * refuse a second send.
     */
    private Disposable bindDisposable;
    /**
     * All four fields start empty, so a form where a field never reported a value is rejected by
     * onSubmit; each fragment callback overwrites one of them.
     */
    private String number = "";
    private String expiration = "";
    private String owner = "";
    private String cvv = "";

    /**
     * Started for a result too: the finish-order screen reloads its options on request code 421.
     */
    public static void start(Activity activity) {
        startForResult(activity);
    }

    public static void startForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AddCardActivity.class), REQUEST_CODE_ADD_CARD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The borrowed layout must provide top_bar_view, payment_auth_progress and
        // payment_auth_container, which this class looks up by id.
        setContentView(R.layout.activity_payment_auth);

        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setClickListener(v -> onBackPressed());
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(false);
        topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
        // The progress bar stays hidden until a submit starts a request.
        showProgress(false);

        cardFragment = new AddCardFragment();
        cardFragment.setListener(this);
        replaceFragment(R.id.payment_auth_container, cardFragment, false);

        AnalyticsTracker.getInstance().logScreen(this, ActivityNames.addCardActivity, getClass(), new Bundle());
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a response that is still running from calling onCardBound, which would
        // set a result and finish a screen that is already gone.
        if (bindDisposable != null) {
            bindDisposable.dispose();
        }
        super.onDestroy();
    }

    private void showProgress(boolean visible) {
        findViewById(R.id.payment_auth_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNumberEntered(String number) {
        this.number = number;
    }

    @Override
    public void onExpirationEntered(String expiration) {
        this.expiration = expiration;
    }

    @Override
    public void onOwnerChanged(String owner) {
        this.owner = owner;
    }

    @Override
    public void onCvvChanged(String cvv) {
        this.cvv = cvv;
    }

    /**
     * An incomplete form is not sent. While the request runs the fields are locked.
     */
    @Override
    public void onSubmit() {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(expiration) || TextUtils.isEmpty(owner)
                || TextUtils.isEmpty(cvv) || (bindDisposable != null && !bindDisposable.isDisposed())) {
            Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ClientInfo client = ClientInfoProvider.getInstance().getCurrentClient();
        // A missing client sends a null id; otherwise the numeric id is passed as text, for
        // example 42 becomes "42".
        String clientId = client != null ? String.valueOf(client.getId()) : null;
        showProgress(true);
        // The fields stay locked on success, because the screen finishes; only onBindError unlocks
        // them.
        cardFragment.setFieldsEnabled(false);
        bindDisposable = PaymentManager.getInstance()
                .getPaymentForCard(new CardForGate(number, owner, expiration, cvv), clientId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardBound, this::onBindError);
    }

    private void onCardBound(SavedCard card) {
        showProgress(false);
        Toast.makeText(this, R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
        // The Intent carries no data: RESULT_OK alone tells the caller that a card was added.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void onBindError(Throwable throwable) {
        Logger.getInstance().logException(throwable);
        showProgress(false);
        // After an error the RxJava subscription reports itself disposed, so once the fields
        // unlock onSubmit accepts a new attempt.
        cardFragment.setFieldsEnabled(true);
        Toast.makeText(this, R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
    }
}
