/*
 * Base activity that shows the app's dialogs. Most show methods build a dialog, set its listener
 * and cancelability, then show it by tag through the support fragment manager. It keeps one reused
 * payment-failure dialog and a queue of dialog fragments that addPendingFragment fills and
 * onResume attaches, and closeDialogs empties that queue. showNearbyCityOffer uses GroupManager
 * lookups to decide whether to offer the nearest city. Accepting that offer either sends the user
 * to company selection or selects the city, clears the app repository and starts again from the
 * initial screen.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCrew;
import ru.zenrenix.taxophone.dialogs.AttributeValueErrorDialog;
import ru.zenrenix.taxophone.ui.dialogs.BaseDialog;
import ru.zenrenix.taxophone.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.dialogs.ClientNotRegisteredDialog;
import ru.zenrenix.taxophone.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.dialogs.MessageDialog;
import ru.zenrenix.taxophone.dialogs.NearbyCityDialog;
import ru.zenrenix.taxophone.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.dialogs.PaymentFailureDialog;
import ru.zenrenix.taxophone.dialogs.StartMobileAppDialog;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;

public class DialogActivity extends OrderChecksActivity {
    /**
     * Created on the first showBonusHintDialog call and reused after that. dismissBonusHint resets
     * its showing flag so that it can pass the check in showBonusHintDialog again.
     */
    private PaymentFailureDialog bonusHintDialog2;
    /**
     * Dialogs waiting to be attached, in first-in first-out order. addPendingFragment fills it,
     * and onResume and closeDialogs empty it.
     */
    private ArrayList<DialogFragment> pendingFragments = new ArrayList<>();

    /**
     * Both actions end with the same androidx.core.app.ActivityCompat.finishAffinity call on this activity. onCall dials
     * only when the company phone number is non-null.
     */
    private PaymentFailureDialog.PaymentFailureListener createBonusHintListener() {
        return new PaymentFailureDialog.PaymentFailureListener() {
            @Override
            public void onRetry() {
                // finishAffinity finishes this activity and those below it in the current task
                // that share its affinity.
                androidx.core.app.ActivityCompat.finishAffinity(DialogActivity.this);
            }

            @Override
            public void onCall() {
                String tel = TaxiCompanyProvider.getInstance().getPhoneNumber();
                if (tel != null) {
                    PhoneUtils.dialPhone(DialogActivity.this, tel);
                }
                androidx.core.app.ActivityCompat.finishAffinity(DialogActivity.this);
            }
        };
    }

    /**
     * Does nothing when the payment-failure dialog was never created.
     */
    protected void dismissBonusHint() {
        DialogFragment bonusHint = this.bonusHintDialog2;
        if (bonusHint != null) {
            bonusHint.dismiss();
            this.bonusHintDialog2.setShowing(false);
        }
    }

    protected void openExitScreen() {
        Intent intent = new Intent(this, ExitActivity.class);
        // With CLEAR_TOP, an ExitActivity already in the task is brought forward and the
        // activities above it are finished, instead of a second one being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void showCityOfferDialog(CityOfferDialog.CityOfferListener listener) {
        CityOfferDialog cityOfferDialog = new CityOfferDialog();
        cityOfferDialog.setListener(listener);
        // Not cancelable, so back presses and outside taps do not close it and the answer arrives
        // only through the listener.
        cityOfferDialog.setCancelable(false);
        cityOfferDialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    /**
     * Offers to switch to the group whose crew is nearest to currentLocation. No dialog is shown
     * when there is no nearest crew or no items come back. For example, selected [A] with nearest
     * A shows nothing, while selected [A, B] with nearest A shows the offer because the size is 2.
     */
    protected void showNearbyCityOffer(Location currentLocation) {
        VtmCrew nearestCrew = GroupManager.getInstance().findNearestItem(currentLocation);
        if (nearestCrew != null) {
            List<VtmCrew> crews = GroupManager.getInstance().getItems(true);
            if (crews != null && !crews.isEmpty()) {
                // A null first item also leads to the offer, because the null check short-circuits
                // before getName is called.
                VtmCrew currentCrew = crews.get(0);
                // no offer when the nearest one is already the only selected one
                if (currentCrew == null || crews.size() != 1 || !currentCrew.getName().equalsIgnoreCase(nearestCrew.getName())) {
                    NearbyCityDialog cityOfferDialog = new NearbyCityDialog();
                    cityOfferDialog.setListener(new NearbyCityDialog.NearbyCityListener() {
                        @Override
                        public void onDecline() {
                            openGroupSelection();
                        }

                        @Override
                        public void onAccept() {
                            // as a city picked from the list: a choice among its companies, when it has several
                            GroupManager.getInstance().setPendingGroup(nearestCrew);
                            // When a company choice is needed, the pending group is left for
                            // SelectVtmActivity and the crew is not selected here.
                            if (GroupManager.getInstance().isVtmSelectionRequired()) {
                                SelectVtmActivity.startReselect(DialogActivity.this);
                                finish();
                                return;
                            }
                            GroupManager.getInstance().selectItem(nearestCrew);
                            // with its company, the app starts again for it, as a city picked from the list
                            GroupManager.getInstance().selectSingleSection();
                            // The repository is cleared before InitialActivity starts, and this
                            // activity finishes after it.
                            ru.zenrenix.taxophone.core.app.AppRepository.getInstance().clear();
                            ru.zenrenix.taxophone.view.activities.load.InitialActivity.start(DialogActivity.this);
                            finish();
                        }
                    });
                    cityOfferDialog.setCityName(nearestCrew.getName());
                    cityOfferDialog.setCancelable(false);
                    // Uses the same tag as showCityOfferDialog.
                    cityOfferDialog.showSafely(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
                }
            }
        }
    }

    /**
     * Opens the city list, where the user picks the group by hand.
     */
    protected void openGroupSelection() {
        SelectCityActivity.startFromMenu(this);
    }

    /**
     * Asks before an action that leaves the active orders behind (another city or company). The
     * action runs only on yes.
     */
    protected void confirmWithActiveOrders(Runnable action) {
        // The "no" button has no listener, and an AlertDialog is cancelable by default, so both
        // "no" and back close the dialog without running the action.
        new AlertDialog.Builder(this)
                .setTitle(ru.zenrenix.taxophone.R.string.dialog_confirmation_title)
                .setMessage(ru.zenrenix.taxophone.R.string.dialog_active_orders_confirm_msg)
                .setPositiveButton(ru.zenrenix.taxophone.R.string.app_yes, (dialog, which) -> action.run())
                .setNegativeButton(ru.zenrenix.taxophone.R.string.app_no, null)
                .show();
    }

    /**
     * Dismisses every dialog fragment of this activity and drops the ones still queued.
     */
    protected void closeDialogs() {
        // The queue is cleared first so that a later onResume cannot attach dialogs that were
        // meant to be closed.
        pendingFragments.clear();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    protected void showClientNotRegisteredDialog() {
        // Uses plain DialogFragment.show with no listener and default cancelability.
        new ClientNotRegisteredDialog().show(getSupportFragmentManager(), "CLIENT_NOT_REGISTERED_DIALOG_TAG");
    }

    protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.DeprecatedVersionListener listener) {
        DeprecatedVersionDialog deprecatedVersionDialog = new DeprecatedVersionDialog();
        deprecatedVersionDialog.setListener(listener);
        deprecatedVersionDialog.setCancelable(false);
        deprecatedVersionDialog.showSafely(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    protected void showOrderCancelError() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(getString(ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title));
        messageDialog.setMessage(getString(ru.zenrenix.taxophone.R.string.available_crews_status_unavailable_status));
        messageDialog.setButtonText(getString(ru.zenrenix.taxophone.R.string.app_ok));
        // The single button only dismisses the dialog. Because no tag is given, the dialog cannot
        // be looked up by tag later.
        messageDialog.setOnButtonClick(messageDialog::dismiss);

        messageDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    protected void showAttributeValueError(String comment, AttributeValueErrorDialog.AttributeValueErrorListener listener) {
        AttributeValueErrorDialog dialog = new AttributeValueErrorDialog();
        // A null or empty comment is not passed on, so the dialog's comment stays unset.
        if (comment != null && !comment.isEmpty()) {
            dialog.setComment(comment);
        }
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    /**
     * Builds the payment-failure dialog once. It is shown only when it is neither flagged as
     * showing nor already added, so repeated calls do not stack copies.
     */
    protected void showBonusHintDialog() {
        if (this.bonusHintDialog2 == null) {
            this.bonusHintDialog2 = new PaymentFailureDialog();
            this.bonusHintDialog2.setCancelable(false);
            this.bonusHintDialog2.setListener(createBonusHintListener());
        }
        BaseDialog bonusHint = this.bonusHintDialog2;
        if (bonusHint != null && !bonusHint.isShowing() && !this.bonusHintDialog2.isAdded()) {
            this.bonusHintDialog2.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
        }
    }

    protected void showMobileAppNotAllowedDialog() {
        StartMobileAppDialog startMobileAppDialog = new StartMobileAppDialog();
        startMobileAppDialog.show(getSupportFragmentManager(), "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG");
        // The listener is set right after show, and it finishes this activity when the dialog
        // reports back.
        startMobileAppDialog.setListener(this::finish);
    }

    public void showNetworkErrorDialog(NetworkErrorDialog.NetworkErrorListener listener) {
        NetworkErrorDialog networkErrorDialog = new NetworkErrorDialog();
        networkErrorDialog.setListener(listener);
        networkErrorDialog.setCancelable(false);
        // The company-choice option appears when GroupManager has either items or sections. The
        // call option appears only for a non-empty phone number, because TextUtils.isEmpty treats
        // null as empty.
        networkErrorDialog.setShowChooseVtm(GroupManager.getInstance().hasItems() || GroupManager.getInstance().hasSections());
        networkErrorDialog.setShowCall(!TextUtils.isEmpty(TaxiCompanyProvider.getInstance().getPhoneNumber()));

        networkErrorDialog.showSafely(getSupportFragmentManager(), "NETWORK_ERROR_DIALOG_TAG", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.pendingFragments != null) {
            // show the dialogs queued while the activity was in the background
            while (!this.pendingFragments.isEmpty()) {
                DialogFragment dialog = this.pendingFragments.remove(0);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                // commitAllowingStateLoss does not throw if the state is already saved.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Only queues the dialog. It appears on the next onResume, even if the activity is resumed
     * now.
     */
    public void addPendingFragment(DialogFragment dialog) {
        this.pendingFragments.add(dialog);
    }
}
