/*
 * Turns the referral-link state held by ReferralManager into user feedback and into order
 * addresses. checkReferralStatus maps the link source to a yes/no answer and shows a warning
 * dialog for the failing cases. syncReferralState moves the referral's pickup point, destination
 * and ETA into OrderManager and CrewManager.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.promocode.RideState;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public class ReferralLinkActivity extends AppCompatActivity {
	private void onAuthDialogConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		AuthActivity.start(ReferralLinkActivity.this);
	}

	protected void showReferralWarning(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.app_ok, (dialog, which) -> dialog.dismiss());
		// The sign-in button is chosen by comparing message text, so only the need-auth message
		// from checkReferralStatus gets it.
		if (message.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
			builder.setNegativeButton(R.string.activity_referral_link_warning_need_auth_btn, (dialog, which) -> onAuthDialogConfirmed(dialog, which));
		}
		builder.create().show();
	}

	protected boolean checkReferralStatus() {
		String message = "";
		// getLinkSource must not return null, since a switch on a null String throws
		// NullPointerException; an unrecognized source counts as valid and returns true.
		switch (ReferralManager.getInstance().getLinkSource()) {
			case "REF_NOT_OPENED_FROM_LINK":
				return false;

			case "REF_OKAY":
				return true;

			case "REF_ALREADY_USED":
				message = getString(R.string.activity_referral_link_warning_already_used, ReferralManager.getInstance().getReferralCode());
				break;

			case "REF_NOT_AUTH":
				message = getString(R.string.activity_referral_link_warning_need_auth);
				break;

			case "REF_WRONG_VTM":
				message = ReferralManager.getInstance().getWrongVtmMessage(this);
				break;

			default:
				return true;
		}
		showReferralWarning(message);
		return false;
	}

	protected void syncReferralState() {
		RideState ride = ReferralManager.getInstance().getCurrentReferral();

		final AddressBeforeCreating position = ride.getPosition();
		if ((position != null) && position.hasCoordinates()) {
			OrderManager.getInstance().setStartAddress(position);
			OrderManager.getInstance().setInitialAddress(position);
			// Each address is cleared on the ride once it has been copied, so a later sync does
			// not apply it again.
			ride.setPosition(null);
		}

		final AddressBeforeCreating destination = ride.getDestination();
		if ((destination != null) && destination.hasCoordinates()) {
			// The destination goes to address index 1, while the start address is set separately
			// above.
			OrderManager.getInstance().setAddress(1, destination);
            ride.setDestination(null);
		}

		// The ETA is passed on every call, including calls where neither address was copied.
		final int eta = ride.getEtaMinutes();
		CrewManager.getInstance().setEtaMinutes(eta);
	}
}
