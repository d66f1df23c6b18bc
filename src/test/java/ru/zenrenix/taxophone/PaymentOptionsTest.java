package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.core.preferences.PreferenceStore;
import ru.zenrenix.taxophone.referral.ReferralManager;
import ru.zenrenix.taxophone.ui.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;

/**
 * A client signed in earlier at Ufa Motor, from the start to the drawer's payment methods: a card the bank
 * refuses, then binds, listed and removed; a known and an unknown promo code; the company account as payer;
 * the invitation shared from the drawer.
 */
public class PaymentOptionsTest extends AppTest {

    @Test
    public void cardsCodesPayerAndSharing() throws Exception {
        signIn("+7 900 111-22-33", 3, "ufa_motor");
        PreferenceStore.putString("PhoneNumber", "+79001112233");
        app.launch();
        app.follow(8000);
        assertTrue(app.tap("I accept the privacy policy"));
        app.openDrawer((MainActivity) app.follow(8000));
        assertTrue(app.tap("Payment methods"));
        assertEquals(PaymentOptionsActivity.class, app.follow(3000).getClass());
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                Arrays.asList("Promo code", "Bonuses", "Cash", "Add card")), 5000));
        // the check a finished order makes for the referral offer reads the order it last checked, none yet
        assertFalse(ReferralManager.getInstance().isReferralPaid());

        // a card: the agreement first, then the form; the bank refuses until it takes cards
        assertTrue(tapRow("Add card"));
        assertTrue(app.runUntil(() -> app.dialogFragment() instanceof CardAgreementDialog, 5000));
        assertTrue(app.tap("Agree"));
        Activity form = app.follow(3000);
        assertEquals(AddCardActivity.class, form.getClass());
        EditText number = form.findViewById(R.id.add_card_number_edit);
        number.append("4111111111111111");
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        ((EditText) form.findViewById(R.id.add_card_owner_edit)).append("ANNA SMIRNOVA");
        ((EditText) form.findViewById(R.id.add_card_expiration_edit)).append("1230");
        EditText cvv = form.findViewById(R.id.add_card_cvv_edit);
        cvv.append("123");
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.runUntil(() -> "Could not add the card".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(!form.isFinishing());
        backend.allowCardBinding();
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.runUntil(form::isFinishing, 5000));
        assertEquals("Card added", ShadowToast.getTextOfLatestToast());
        app.back();
        // the list waits for the bank's card list to change, which it has already
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().contains("****1111"), 10000));

        // removing it
        ((View) AppDriver.find(app.current().getWindow().getDecorView(), "****1111").getParent())
                .findViewById(R.id.item_payment_card_remove).performClick();
        app.run(300);
        assertTrue(app.tap("Yes"));
        assertTrue(app.screen(), app.runUntil(() -> "Card removed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(!app.visibleTexts().contains("****1111"));

        // promo codes: a known one is listed with its bonus, an unknown one gets the error
        assertTrue(tapRow("Promo code"));
        EditText code = app.current().findViewById(R.id.referral_edit);
        code.append("SPRING");
        assertTrue(app.screen(), app.runUntil(() -> app.visibleTexts().containsAll(
                Arrays.asList("You get 100 bonuses", "SPRING", "100", "Valid until 31.12.2099")), 8000));
        code.setText("");
        code.append("NOSUCH");
        assertTrue(app.runUntil(() -> app.visibleTexts().contains("Wrong promo code"), 8000));

        // the company account pays instead of the user's own
        app.current().onBackPressed();
        assertEquals(101, ClientInfoProvider.getInstance().getCurrentClient().getId());
        assertTrue(app.tap("Northwind LLC\nCompany"));
        assertEquals(201, ClientInfoProvider.getInstance().getCurrentClient().getId());
        // the cashless row is the company's account, with its balance
        List<String> texts = app.visibleTexts();
        assertEquals(texts.toString(), "5000.00", texts.get(texts.lastIndexOf("Northwind LLC") + 1));

        // back to the user's own account while the backend is down, the methods' loading ends all the same: the
        // spinner of the bonuses goes
        backend.down();
        assertTrue(app.tap("Anna Smirnova\nPersonal"));
        assertTrue(app.screen(), app.runUntil(() -> !valueProgress("Bonuses").isShown(), 5000));
        backend.up();

        // the drawer's invitation shares the user's code in the company's text
        app.current().finish();
        app.openDrawer((MainActivity) app.back());
        assertTrue(app.tap("Invite friends"));
        assertEquals(ReferralCodeSharingActivity.class, app.follow(3000).getClass());
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("ANNA7",
                "Friends who enter your code get 100.00 bonuses, and you get 50.00 for each of them")));
        assertTrue(app.tap("Share"));
        Intent chooser = shadowOf(app.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Ride with Ufa Motor: enter my code ANNA7 and get 100.00 bonuses",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The spinner a payment option row shows while its value loads. */
    private View valueProgress(String title) {
        return ((View) AppDriver.find(app.current().getWindow().getDecorView(), title).getParent())
                .findViewById(R.id.link_value_load_progress);
    }

    /** Taps a payment option row: its cover view, laid over the row's text. */
    private boolean tapRow(String text) {
        for (View v = AppDriver.find(app.current().getWindow().getDecorView(), text); v != null;
                v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View cover = clickable(v);
            if (cover != null) {
                cover.performClick();
                app.run(300);
                return true;
            }
        }
        return false;
    }

    private static View clickable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.isClickable() && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
