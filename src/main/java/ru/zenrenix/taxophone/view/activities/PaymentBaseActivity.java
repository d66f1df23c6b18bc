/*
 * Base activity that wires Google Pay into screens. On creation it asks the PaymentsClient whether
 * Google Pay is ready, records the answer in PaymentManager and calls the subclass's
 * onGooglePayReady. requestPaymentData builds a payment request for the order amount and hands it
 * to AutoResolveHelper, and the two parse methods pull the card info and the raw token out of the
 * returned PaymentData JSON. All payment objects come from the PaymentManager singleton, so it
 * must be configured before these methods are used.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.wallet.GooglePayRequestBuilder;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public abstract class PaymentBaseActivity extends ExitConfirmActivity {

    /**
     * Shared by subclasses for their subscriptions; it is disposed in onDestroy, after which
     * anything added to it is disposed at once.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    protected abstract void onGooglePayReady();

    private OnCompleteListener<Boolean> createPaymentCheckListener() {
        return task -> onPaymentCheckResult(task);
    }

    /**
     * Only a successful task is handled; a failed check leaves PaymentManager's card flag
     * untouched and never calls onGooglePayReady. A null result counts as not available.
     */
    private void onPaymentCheckResult(Task<Boolean> task) {
        if (task.isSuccessful()) {
            try {
                Boolean result = (Boolean) task
                        .getResult(ApiException.class);
                PaymentManager.getInstance().setCardAvailable(result != null ? result : false);
                onGooglePayReady();
            } catch (ApiException | NullPointerException e) {
                PaymentManager.getInstance().setCardAvailable(false);
                Logger.getInstance().logException(e);
            }
        }
    }

    /**
     * Nothing is sent when the request builder is absent, payments are unsupported, or the builder
     * or client yields null.
     */
    protected void checkGooglePayReady() {
        GooglePayRequestBuilder requestBuilder = PaymentManager.getInstance().getGpayRequestBuilder();
        PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();
        if (requestBuilder == null || !PaymentManager.getInstance().isPaymentSupported()) {
            return;
        }
        JsonElement readyToPayRequestJson = requestBuilder.paymentDataRequest();
        if (readyToPayRequestJson != null && client != null) {
            client.isReadyToPay(IsReadyToPayRequest.fromJson(readyToPayRequestJson.toString()))
                    .addOnCompleteListener(createPaymentCheckListener());
        }
    }

    /**
     * Returns null for null or empty data, for a missing JSON level, or after a logged syntax or
     * null-pointer error.
     */
    protected PaymentOptions.GpayCardInfo parseGpayCardInfo(PaymentData paymentData) {
        if (paymentData == null)
            return null;

        final String paymentInformation = paymentData.toJson();
        if (TextUtils.isEmpty(paymentInformation))
            return null;

        try {
            JsonParser parser = new JsonParser();
            // Walks paymentMethodData.info; a missing level returns null rather than throwing.
            JsonObject jsonObject = parser.parse(paymentInformation).getAsJsonObject();
            if (jsonObject == null)
                return null;

            JsonObject gpayObject = jsonObject.getAsJsonObject("paymentMethodData");
            if (gpayObject == null)
                return null;

            JsonObject infoObject = gpayObject.getAsJsonObject("info");
            if (infoObject == null)
                return null;

            // Fields marked final, transient or static are skipped when mapping info into
            // GpayCardInfo.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            Type infoType = new TypeToken<PaymentOptions.GpayCardInfo>() {
            }.getType();

            return gson.fromJson(infoObject, infoType);
        } catch (JsonSyntaxException | NullPointerException ex) {
            Logger.getInstance().logException(ex);
        }

        return null;
    }

    protected String extractPaymentToken(PaymentData paymentData) {
        if (paymentData == null)
            return null;

        final String paymentInformation = paymentData.toJson();
        if (TextUtils.isEmpty(paymentInformation))
            return null;

        // Captures the text between "token": and the following },"type". Example: for
        // {"a":{"token":"xyz"},"type":"T"} group 1 is "xyz" with its quotes included, and that
        // string is returned.
        Pattern pattern = Pattern.compile(".+(?<=\"token\":)(.+)(?=\\},\"type\").+");
        Matcher matcher = pattern.matcher(paymentInformation);
        if (matcher.matches() && matcher.groupCount() == 1) {
            String rawToken = matcher.group(1) != null ? matcher.group(1).trim() : "";
            // Blank captured text yields null, as does input that does not match the pattern.
            return !TextUtils.isEmpty(rawToken) ? rawToken : null;
        }
        return null;
    }

    protected void requestPaymentData() {
        GooglePayRequestBuilder requestBuilder = PaymentManager.getInstance()
                .getGpayRequestBuilder();
        PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (requestBuilder == null) {
            return;
        }

        // The amount stays 0 when no payment mode is set and no crew type or preliminary info is
        // available.
        double totalValue = 0d;
        // With auto payment on, the amount charged here is the total minus the limit, e.g. a total
        // of 500 with a limit of 200 gives 300; otherwise it is the full total.
        if (OrderManager.getInstance().getPaymentMode() != null) {
            // режим оплаты уже установлен, берем суммы из параметров оплаты
            totalValue = paymentOptions.isAutoPaymentEnabled()
                    ? paymentOptions.getTotalAmount() - paymentOptions.getLimitAmount()
                    : paymentOptions.getTotalAmount();
        } else {
            // режим оплаты не установлен, берем предварительную стоимость для выбранного типа экипажа
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    totalValue = preliminaryInfo.getCostFor(crewType).getCost();
                }
            }
        }

        JsonElement paymentDataRequestJson = requestBuilder
                .paymentDataRequestWithTransaction(totalValue);
        if (paymentDataRequestJson == null) {
            return;
        }

        // AutoResolveHelper shows the Google Pay sheet and delivers the outcome to
        // onActivityResult with request code 42.
        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        if (request != null) {
            AutoResolveHelper.resolveTask(
                    client.loadPaymentData(request), this, 42
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The readiness check runs once per creation and only when payments are supported.
        if (PaymentManager.getInstance().isPaymentSupported()) {
            checkGooglePayReady();
        }
    }

    @Override
    protected void onDestroy() {
        if (!disposables.isDisposed())
            disposables.dispose();
        super.onDestroy();
    }
}
