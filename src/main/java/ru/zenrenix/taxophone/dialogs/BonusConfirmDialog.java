/*
 * Asks the user whether to spend bonuses on the order and shows the amount they can use. That
 * amount is the smaller of the client's bonus balance and the maximum allowed, cut down to a
 * multiple of the client's rounding step. It is printed with a precision chosen from the amount
 * itself. Yes and No each report the answer to the listener, and Cancel, when a listener is set,
 * resets the order's bonuses. Every button and the show, dismiss and cancel listeners keep the
 * inherited shown flag in step.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.utils.NumberUtils;

public class BonusConfirmDialog extends AddressCheckDialog {
private BonusConfirmDialog.BonusConfirmListener bonusListener;
   /**
    * Returns 0 when no client info is loaded, so the dialog then offers no bonus.
    */
   private  double  minBonus(){
       double b =0;
       ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
       if (clientInfo!=null){
           b = Math.min(clientInfo.getBonusBalance(), clientInfo.getMaxBonusAvailable());
       }
       return b;
   }
    /**
     * Defaults to a step of 1 when no client info is loaded.
     */
    private  double  bonusStep(){
        double step =1;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo!=null){
            step =clientInfo.getBonusSumRounding();
         }
        return step;
    }
   private double roundedBonus(){
       double bonus = minBonus();
       // неположительный шаг округления заменяется единицей
       double step = bonusStep();

       // Subtracting the remainder rounds toward zero onto a multiple of the step. For bonus 157.5
       // with step 10 this gives 157.5 - 7.5 = 150, and with step 0 it gives 157.5 - 0.5 = 157.
       bonus = (bonus - (bonus % (step > 0 ? step : 1)));
       return bonus;

   }

    /**
     * Builds a two-stage format: a pattern such as %.2f, when the precision is 2, is placed into
     * the string resource, and onCreateDialog then formats the result again with the bonus value.
     */
    private String formatBonusMessage(int resource, double bonus){
        String precision = NumberUtils.getFractionDigits((float)bonus);
        String stringFormat = "%." + precision + "f";
       return String.format(getResources().getString(resource), stringFormat);
    }
  private void onYesClicked(DialogInterface dialog, int which){
       if (bonusListener!=null){
           bonusListener.onAnswered();
           bonusListener.onYes();
       }
       shown=false;
  }
    private void onNoClicked(DialogInterface dialog, int which){
        if (bonusListener!=null){
            bonusListener.onAnswered();
            bonusListener.onNo();
        }
        shown=false;
    }
    /**
     * Bonuses are reset only when a listener is set, and the dialog is dismissed explicitly here.
     */
    private void onCancelClicked(DialogInterface dialog, int which){
        if (bonusListener!=null){
            OrderManager.getInstance().resetBonuses();
            bonusListener.onAnswered();
        }
        shown=false;
        dialog.dismiss();

    }

    public void setListener( BonusConfirmDialog.BonusConfirmListener listener) {
        this.bonusListener = listener;

    }
    public interface BonusConfirmListener{
        void onAnswered();
        void onYes();
        void onNo();
    }
    private void onShown(DialogInterface dialog){
        shown = true;
    }
    private void onDismissed(DialogInterface dialog) {
        shown = false;
    }

    private void onCancelled(DialogInterface dialog) {
        shown = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
        double bonus = roundedBonus();
        String message =formatBonusMessage(R.string.dialog_bonus_hint_msg, bonus);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(String.format(message, bonus))
                .setPositiveButton(R.string.app_yes, this::onYesClicked)
                .setNegativeButton(R.string.app_no, this::onNoClicked)
                .setNeutralButton(R.string.app_cancel, this::onCancelClicked);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this::onShown);
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);
        return dialog;
    }


}
