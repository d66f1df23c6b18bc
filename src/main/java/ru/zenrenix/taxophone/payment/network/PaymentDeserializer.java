/*
 * Turns a payment response shaped {data:{id, attributes:{...}}, meta:{...}} into a PaymentStatus,
 * copying each attribute as a string and mapping JSON null to Java null.
 */
package ru.zenrenix.taxophone.payment.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;

class PaymentDeserializer implements JsonDeserializer<PaymentStatus> {
    @Override
    public PaymentStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        PaymentStatus status = new PaymentStatus();
        JsonObject root = json.getAsJsonObject();
        JsonObject data = root.getAsJsonObject("data");

        // Every key read here must exist in the response; an explicit JSON null is accepted, but
        // for a missing key get() returns null and the isJsonNull call fails.
        JsonElement idEl = data.get("id");
        status.setId(idEl.isJsonNull() ? null : idEl.getAsString());

        JsonObject attrs = data.getAsJsonObject("attributes");

        JsonElement amountEl = attrs.get("amount");
        // Numeric attributes are kept as strings through getAsString, so an amount of 150.5
        // arrives as "150.5".
        status.setAmount(amountEl.isJsonNull() ? null : amountEl.getAsString());

        JsonElement cardIdEl = attrs.get("card_id");
        status.setCardId(cardIdEl.isJsonNull() ? null : cardIdEl.getAsString());

        // The response key is spelled "comission" and is copied into the commission field.
        JsonElement feeEl = attrs.get("comission");
        status.setCommission(feeEl.isJsonNull() ? null : feeEl.getAsString());

        JsonElement currencyEl = attrs.get("currency");
        status.setCurrency(currencyEl.isJsonNull() ? null : currencyEl.getAsString());

        JsonElement descEl = attrs.get("description");
        status.setDescription(descEl.isJsonNull() ? null : descEl.getAsString());

        JsonElement orderIdEl = attrs.get("order_id");
        status.setOrderId(orderIdEl.isJsonNull() ? null : orderIdEl.getAsString());

        JsonElement statusEl = attrs.get("status");
        String statusStr = statusEl.isJsonNull() ? null : statusEl.getAsString();
        status.setStatus(statusStr);

        JsonElement failReasonEl = attrs.get("failed_reason");
        status.setFailedReason(failReasonEl.isJsonNull() ? null : failReasonEl.getAsString());

        JsonElement createdEl = attrs.get("created");
        status.setCreated(createdEl.isJsonNull() ? null : createdEl.getAsString());

        JsonElement finishedEl = attrs.get("finished");
        status.setFinished(finishedEl.isJsonNull() ? null : finishedEl.getAsString());

        // The root-level meta object is read only when the status is waiting_confirm, so
        // confirmation and confirmation_path stay unset for other statuses, and meta may be absent
        // then.
        if (statusStr != null && statusStr.equals("waiting_confirm")) {
            JsonObject meta = root.getAsJsonObject("meta");

            JsonElement confirmEl = meta.get("confirmation");
            status.setConfirmation(confirmEl.isJsonNull() ? null : confirmEl.getAsString());

            JsonElement confirmPathEl = meta.get("confirmation_path");
            status.setConfirmationPath(confirmPathEl.isJsonNull() ? null : confirmPathEl.getAsString());
        }

        return status;
    }
}
