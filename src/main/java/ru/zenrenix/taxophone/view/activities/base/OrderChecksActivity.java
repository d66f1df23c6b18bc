/*
 * Runs a fixed sequence of pre-order checks before an order is placed and reports the outcome
 * through a ResultCallback. runOrderChecks walks the checks in order and stops at the first one
 * that fails, showing that check's dialog and reporting false. When every check passes, it clears
 * the skip flags and reports true. Each dialog answer comes back through a listener method on this
 * activity, which sets the matching skip flag or changes payment options and then reruns
 * runOrderChecks with the stored callback, so the earlier checks are evaluated again in each
 * round. The skip flags and the stored callback are the state shared across rounds, and
 * runOrderChecks does nothing while the activity is paused.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.time.TimeManager;
import ru.zenrenix.taxophone.dialogs.AddressCheckDialog2;
import ru.zenrenix.taxophone.dialogs.BonusConfirmDialog;
import ru.zenrenix.taxophone.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.dialogs.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.dialogs.EmptyAddressesDialog;
import ru.zenrenix.taxophone.dialogs.PhoneToDialErrorDialog;
import ru.zenrenix.taxophone.dialogs.RadiusWarningDialog;
import ru.zenrenix.taxophone.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.dialogs.TariffIncreasedDialog;
import ru.zenrenix.taxophone.dialogs.TimezoneWarningDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

public class OrderChecksActivity extends FragmentNavigationActivity implements
        AddressCheckDialog2.AddressCheckListener,
        BonusConfirmDialog.BonusConfirmListener,
        CashlessOfferDialog.CashlessOfferDialogListener,
        PhoneToDialErrorDialog.PhoneToDialErrorDialogListener,
        TariffIncreasedDialog.TariffIncreasedDialogListener,
        TimezoneWarningDialog.TimezoneWarningDialogListener,
        StrictAddressesDialog.StrictAddressesDialogListener,
        CrewsNotFoundDialog.CrewsNotFoundDialogListener,
        RadiusWarningDialog.RadiusWarningListener {

	/**
	 * Receives true only when the start address is set (checkEmptyAddresses) or when every check
	 * in runOrderChecks has passed or been skipped; false means a check stopped the flow, often
	 * with its dialog still open.
	 */
	public interface ResultCallback {
		void onResult(boolean success);
	}

	/**
	 * Last callback passed to checkEmptyAddresses or runOrderChecks; the dialog listeners reuse it
	 * when they rerun the checks, so a rerun reports to whoever started the round.
	 */
	private ResultCallback callback;
	/**
	 * The dialogs are created once in onCreate and reused; each check tests isAdded before show so
	 * the same instance is not shown twice.
	 */
	private BonusConfirmDialog bonusHintDialog;
	private AddressCheckDialog2 nonStrictDialog;
	private CrewsNotFoundDialog crewsDialog;
	private StrictAddressesDialog strictDialog;
	private RadiusWarningDialog notInRadiusDialog;
	private CashlessOfferDialog cashlessDialog;
	private PhoneToDialErrorDialog phoneErrorDialog;
	private TariffIncreasedDialog tariffDialog;
	private TimezoneWarningDialog timezoneDialog;

	/**
	 * Each flag records that the user already answered one dialog in the current round, so the
	 * rerun passes that check. The strict-address, service-area and phone checks have no flag and
	 * stop every failing run.
	 */
	private boolean timezoneWarningSkipped;
	private boolean crewsCheckSkipped;
	private boolean nonStrictSkipped;
	private boolean bonusHintSkipped;
	private boolean tariffIncreaseSkipped;
	private boolean cashlessSkipped;
	/**
	 * Set in onResume and cleared in onPause, so runOrderChecks, which shows dialog fragments,
	 * runs only while the activity is in the foreground.
	 */
	private boolean resumed;

	/**
	 * This activity is the listener for all nine dialogs. All of them except the non-strict
	 * address dialog (cancelable) and the phone error dialog (DialogFragment default) are
	 * non-cancelable, so the user must press a button whose listener call continues or ends the
	 * flow.
	 */
	private void initDialogs() {
		bonusHintDialog = new BonusConfirmDialog();
		bonusHintDialog.setListener(this);
		bonusHintDialog.setCancelable(false);

		nonStrictDialog = new AddressCheckDialog2();
		nonStrictDialog.setListener(this);
		nonStrictDialog.setCancelable(true);

		strictDialog = new StrictAddressesDialog();
		strictDialog.setListener(this);
		strictDialog.setCancelable(false);

		notInRadiusDialog = new RadiusWarningDialog();
		notInRadiusDialog.setListener(this);
		notInRadiusDialog.setCancelable(false);

		crewsDialog = new CrewsNotFoundDialog();
		crewsDialog.setListener(this);
		crewsDialog.setCancelable(false);

		tariffDialog = new TariffIncreasedDialog();
		tariffDialog.setCancelable(false);
		tariffDialog.setListener(this);

		cashlessDialog = new CashlessOfferDialog();
		cashlessDialog.setListener(this);
		cashlessDialog.setCancelable(false);

		phoneErrorDialog = new PhoneToDialErrorDialog();
		phoneErrorDialog.setListener(this);

		timezoneDialog = new TimezoneWarningDialog();
		timezoneDialog.setListener(this);
		timezoneDialog.setCancelable(false);
	}

	/**
	 * Called whenever a round ends (success, order limit, past time, start address present, or a
	 * cash choice outside isNotSandbox) so that the next round shows every dialog again; resumed
	 * and the callback are left untouched.
	 */
	private void resetFlags() {
		nonStrictSkipped = false;
		bonusHintSkipped = false;
		cashlessSkipped = false;
		tariffIncreaseSkipped = false;
		timezoneWarningSkipped = false;
		crewsCheckSkipped = false;
	}

	/**
	 * Clears the result on the pending order held by OrderManager; with no pending order it does
	 * nothing.
	 */
	private void clearPendingOrder() {
		Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
		if (pendingOrder != null) {
			pendingOrder.setResult(null);
		}
	}

	@Override
	public void onCashPaymentChosen() {
		// The checks are rerun only when isNotSandbox is true. Otherwise the flags are cleared
		// and nothing reports back until the next run.
		if (PaymentManager.getInstance().isNotSandbox()) {
		    cashlessSkipped = true;
			PaymentManager.getInstance().getPaymentOptions().selectCash();
			runOrderChecks(callback);
		} else {
			resetFlags();
		}
	}

	/**
	 * Sets only the tariff flag; resetTariffFlag lets a subclass clear it again without a full
	 * reset.
	 */
	@Override
	public void onTariffIncreaseAccepted() {
		tariffIncreaseSkipped = true;
		runOrderChecks(callback);
	}

	/**
	 * Listener of the non-strict address dialog; the flag lets the rerun move past the
	 * addresses-filled check.
	 */
	@Override
	public void onOrderChanged() {
        nonStrictSkipped = true;
		runOrderChecks(callback);
	}

	/**
	 * These three answers neither set a flag nor rerun the checks, so the round ends with the
	 * false that was already reported.
	 */
	@Override public void onAnswered() {}
	@Override public void onDialogCancelled() {}
	@Override public void onCrewsDialogIgnored() {}

	/**
	 * Declining turns bonuses off, and the rerun passes the bonus check because bonusHintSkipped
	 * is now true.
	 */
	@Override
	public void onNo() {
        bonusHintSkipped = true;
        PaymentManager.getInstance().getPaymentOptions().setUseBonuses(false);
		runOrderChecks(callback);
	}

	@Override
	public void onYes() {
        final ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        // Without ClientInfo no flag is set and no rerun happens, so the round stays at the false
        // reported when the dialog was shown.
        if (clientInfo != null) {
            bonusHintSkipped = true;
            PaymentManager.getInstance().getPaymentOptions().setUseBonuses(true);
            // Example: if getBonusMax returns 150, the bonus amount becomes 150 before the rerun.
            PaymentManager.getInstance().getPaymentOptions().setBonusAmount(clientInfo.getBonusMax());
            runOrderChecks(callback);
        }
	}

	/**
	 * Selects cashless payment and marks the offer as answered; the rerun still goes through every
	 * earlier check first.
	 */
	@Override
	public void onCashlessOfferAccepted() {
        cashlessSkipped = true;
        PaymentManager.getInstance().getPaymentOptions().selectCashless();
		runOrderChecks(callback);
	}

	@Override
	public void onCrewsCheckSkipped() {
        crewsCheckSkipped = true;
		runOrderChecks(callback);
	}

	@Override
	public void onTimezoneWarningSkipped() {
        timezoneWarningSkipped = true;
		runOrderChecks(callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialogs();
	}

	@Override
	protected void onPause() {
		// Cleared before the superclass pauses, so a runOrderChecks call made during the pause is
		// ignored.
		resumed = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	public void onOrderDismissed() {
		clearPendingOrder();
	}

	/**
	 * Stores the callback for later listener reruns. With a non-empty start address it resets the
	 * flags and reports true, so a new round starts with no dialog pre-answered; otherwise it
	 * shows EmptyAddressesDialog and reports false.
	 */
	protected void checkEmptyAddresses(ResultCallback callback) {
		this.callback = callback;

		AddressBeforeCreating startPoint = OrderManager.getInstance().getStartAddress();
		if ((startPoint != null) && !startPoint.isEmpty()) {
			resetFlags();
			callback.onResult(true);
		} else {
			new EmptyAddressesDialog().show(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
			callback.onResult(false);
		}
	}

	/**
	 * Checks in order: order limit, past time, strict form, addresses filled, service area, tariff
	 * increase, cashless offer, bonus hint, crews, phone, timezone. A check whose dialog is null
	 * or isDisabled is passed over. The limit and past-time checks have no dialog and always stop
	 * the round.
	 */
	protected void runOrderChecks(ResultCallback callback) {
        // Returns without calling the callback, so a caller that arrives while the activity is
        // paused gets no result at all.
        if (!resumed) return;

		this.callback = callback;

		final Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();

		// Проверка лимита на количество заказов
		if (OrderManager.getInstance().getOrdersCount() >= OrderManager.getInstance().getMaxOrdersCount()) {
            // Example: with a maximum of 3 and 3 orders already counted, the >= test stops the
            // round; order creation is ended and the pending order's result is cleared.
            OrderManager.getInstance().setCreatingOrder(false);
			Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
			resetFlags();
			callback.onResult(false);
			clearPendingOrder();
			return;
		}

		// Проверка на заказ на прошедшую дату
        if (TimeManager.getInstance().isOrderTimeInPast()) {
            OrderManager.getInstance().setCreatingOrder(false);
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
            resetFlags();
            clearPendingOrder();
            callback.onResult(false);
            return;
        }

        // Строгая проверка адресов
        if (!OrderManager.getInstance().isFormValid()) {
            // If the strict dialog is null or disabled, an invalid form does not stop the round
            // and the next check runs.
            if ((strictDialog != null) && !strictDialog.isDisabled()) {
                if (!strictDialog.isAdded()) {
                    strictDialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
                }

                // False is reported even when the dialog was already showing, so a repeated call
                // does not let the round continue.
                callback.onResult(false);
                return;
            }
        }

        // Если адреса наполнены некорректно
        if (!OrderManager.getInstance().checkAddressesFilled() && !nonStrictSkipped) {
            // nonStrictSkipped, set by onOrderChanged, lets the rerun pass this check even though
            // the addresses are still not filled.
            if ((nonStrictDialog != null) && !nonStrictDialog.isDisabled()) {
                if (!nonStrictDialog.isAdded()) {
                    nonStrictDialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
                }

                callback.onResult(false);
                return;
            }
        }

        // Если точка подачи находится за пределами сервиса
        if (!MapSettings.getInstance().isInServiceArea()) {
            // Like the crews and phone checks, this one ends order creation and clears the pending
            // order. The strict, non-strict, tariff, cashless, bonus and timezone checks leave
            // both in place.
            if ((notInRadiusDialog != null) && !notInRadiusDialog.isDisabled()) {
                if (!notInRadiusDialog.isAdded()) {
                    OrderManager.getInstance().setCreatingOrder(false);
                    notInRadiusDialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
                }
                // Runs even if the dialog was already showing, whereas the crews and phone checks
                // clear the pending order only when they newly show their dialog.
                clearPendingOrder();

                callback.onResult(false);
                return;
            }
        }

        // Если поднялся тариф
        final OrderPreliminaryInfo preliminaryOrderCost = OrderManager.getInstance().getPreliminaryInfo();
        // Without preliminary info the tariff check is passed. With it, getCost must be non-null,
        // because getTariffKind is called on it once the dialog is usable and not yet answered.
        if (preliminaryOrderCost != null) {
            OrderPreliminaryInfo.Cost cost = preliminaryOrderCost.getCost();
            if ((tariffDialog != null) && !tariffDialog.isDisabled() && !tariffIncreaseSkipped) {
                if (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
                    if (!tariffDialog.isAdded()) {
                        tariffDialog.show(getSupportFragmentManager(), "TARIFF_INCREASED_TAG");
                    }

                    callback.onResult(false);
                    return;
                }
            }
        }

        // Если возможно бесналичное завление заказа
        if (PaymentManager.getInstance().hasSelectedTaxiOrder() && !PaymentManager.getInstance().needsCardBinding() && PaymentManager.getInstance().isNotSandbox()) {
            if ((cashlessDialog != null) && !cashlessDialog.isDisabled() && !cashlessSkipped) {
                if (!cashlessDialog.isAdded()) {
                    cashlessDialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
                }

                callback.onResult(false);
                return;
            }
        }

        // Если возможно заявить заказ с оплатой бонусами
        if (PaymentManager.getInstance().isCardEnabledNow()) {
            if ((bonusHintDialog != null) && !bonusHintSkipped && !bonusHintDialog.isDisabled()) {
                if (!bonusHintDialog.isAdded()) {
                    bonusHintDialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
                }

                callback.onResult(false);
                return;
            }
        }

        // Если в регионе нет экипажей
        if ((pendingOrder != null) && !pendingOrder.isScheduled() && OrderManager.getInstance().isCrewsCheckEnabled()) {
            if ((CrewCache.getInstance().getCrewList() != null) && CrewCache.getInstance().getCrewList().isEmpty() && !crewsCheckSkipped) {
                if ((crewsDialog != null) && !crewsDialog.isDisabled()) {
                    if (!crewsDialog.isAdded()) {
                        OrderManager.getInstance().setCreatingOrder(false);
                        crewsDialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
                        clearPendingOrder();
                    }

                    callback.onResult(false);
                    return;
                }
            }
        }

        // Если телефон некорректен
        String phone = OrderManager.getInstance().getPhoneToDial();
        // A null or empty phone passes; a non-empty one must satisfy AuthManager.isValidCode. With
        // no skip flag, this check stops every round until the phone changes.
        if (!TextUtils.isEmpty(phone) && !AuthManager.getInstance().isValidCode(phone)) {
            if ((phoneErrorDialog != null) && !phoneErrorDialog.isDisabled()) {
                if (!phoneErrorDialog.isAdded()) {
                    OrderManager.getInstance().setCreatingOrder(false);
                    phoneErrorDialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                    clearPendingOrder();
                }

                callback.onResult(false);
                return;
            }
        }

        // Если часовой пояс отложенного заказа отличается от часового пояса телефона
        if (pendingOrder != null) {
            // Only scheduled orders are compared. If TimeManager's zone differs from the order's
            // zone, the warning shows on each run until onTimezoneWarningSkipped sets the flag.
            if (((timezoneDialog != null) && !timezoneWarningSkipped) && pendingOrder.isScheduled()) {
                if (!TimeManager.getInstance().getTimeZone().equals(pendingOrder.getTimeZone())) {
                    if (!timezoneDialog.isDisabled()) {
                        if (!timezoneDialog.isAdded()) {
                            timezoneDialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
                        }

                        callback.onResult(false);
                        return;
                    }
                }
            }
        }

        // Reached only when no check stopped the round; the flags are cleared so the next order
        // starts with every dialog active.
        resetFlags();
        callback.onResult(true);
    }

	/**
	 * Clears only the tariff flag, so the tariff dialog can appear again within a round while the
	 * other answered dialogs stay skipped.
	 */
	protected void resetTariffFlag() {
		tariffIncreaseSkipped = false;
	}

	/**
	 * Dismisses only dialogs that are attached and resumed. The flags and the stored callback are
	 * left as they are, so a later runOrderChecks still skips dialogs answered earlier.
	 */
	protected void dismissAllDialogs() {
		if ((bonusHintDialog != null) && bonusHintDialog.isAdded() && bonusHintDialog.isResumed()) {
			bonusHintDialog.dismiss();
		}
		if ((nonStrictDialog != null) && nonStrictDialog.isAdded() && nonStrictDialog.isResumed()) {
			nonStrictDialog.dismiss();
		}
		if ((strictDialog != null) && strictDialog.isAdded() && strictDialog.isResumed()) {
			strictDialog.dismiss();
		}
		if ((notInRadiusDialog != null) && notInRadiusDialog.isAdded() && notInRadiusDialog.isResumed()) {
			notInRadiusDialog.dismiss();
		}
		if ((crewsDialog != null) && crewsDialog.isAdded() && crewsDialog.isResumed()) {
			crewsDialog.dismiss();
		}
		if ((tariffDialog != null) && tariffDialog.isAdded() && tariffDialog.isResumed()) {
			tariffDialog.dismiss();
		}
		if ((cashlessDialog != null) && cashlessDialog.isAdded() && cashlessDialog.isResumed()) {
			cashlessDialog.dismiss();
		}
		if ((phoneErrorDialog != null) && phoneErrorDialog.isAdded() && phoneErrorDialog.isResumed()) {
			phoneErrorDialog.dismiss();
		}
		if ((timezoneDialog != null) && timezoneDialog.isAdded() && timezoneDialog.isResumed()) {
			timezoneDialog.dismiss();
		}
	}
}
