/*
 * Binds every widget field of AuthView from its inflated layout in one pass through the
 * constructor, one id under source per field. The fields cover the entry form, the four-digit code
 * screen with its on-screen keypad, the mail-confirmed screen and the profile screen.
 * ButterKnife's helpers throw IllegalStateException, naming the quoted field, when an id is absent
 * or the found view has another type. A failure partway through leaves earlier fields set and
 * later ones unassigned.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

import ru.zenrenix.taxophone.R;

public final class AuthView_ViewBinding implements Unbinder {
  public AuthView_ViewBinding(AuthView target, View source) {
    // Entry form: the root layout and three TextInputEditText fields for name, phone and mail.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootLayout'", ConstraintLayout.class);
    target.nameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_name_value, "field 'nameTextInput'", TextInputEditText.class);
    target.phoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_phone_value, "field 'phoneTextInput'", TextInputEditText.class);
    target.mailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_email_value, "field 'mailTextInput'", TextInputEditText.class);
    // Start button, privacy consent checkbox, the FrameLayout bound to the privacy content id, and
    // the progress bar bound to the user-info load progress id.
    target.startAuthButton = Utils.findRequiredViewAsType(source, R.id.auth_view_start_auth, "field 'startAuthButton'", Button.class);
    target.acceptCheckBox = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_accept, "field 'acceptCheckBox'", AppCompatCheckBox.class);
    target.webViewFrame = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_content, "field 'webViewFrame'", FrameLayout.class);
    target.actionInProgress = Utils.findRequiredViewAsType(source, R.id.auth_view_user_info_load_progress, "field 'actionInProgress'", ProgressBar.class);
    target.codeInputHeader = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_header, "field 'codeInputHeader'", TextView.class);
    // The four code digit slots are numbered 0 to 3 in field names and ids alike, and match the
    // underline views below index for index.
    target.codeInput0 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_0, "field 'codeInput0'", TextView.class);
    target.codeInput1 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_1, "field 'codeInput1'", TextView.class);
    target.codeInput2 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_2, "field 'codeInput2'", TextView.class);
    target.codeInput3 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_3, "field 'codeInput3'", TextView.class);
    // Underlines are bound with the untyped findRequiredView, so only the id's presence is checked
    // and each field holds a plain View.
    target.codeInputUnderline0 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_0, "field 'codeInputUnderline0'");
    target.codeInputUnderline1 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_1, "field 'codeInputUnderline1'");
    target.codeInputUnderline2 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_2, "field 'codeInputUnderline2'");
    target.codeInputUnderline3 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_3, "field 'codeInputUnderline3'");
    // Error text and next-request label for the code screen. nextRequestButton is bound to the
    // auth_view_end_auth id.
    target.codeInputError = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_error, "field 'codeInputError'", TextView.class);
    target.codeNextRequest = Utils.findRequiredViewAsType(source, R.id.auth_view_next_code_request, "field 'codeNextRequest'", TextView.class);
    target.nextRequestButton = Utils.findRequiredViewAsType(source, R.id.auth_view_end_auth, "field 'nextRequestButton'", Button.class);
    // Bound untyped, like the underlines.
    target.keyboardShadowView = Utils.findRequiredView(source, R.id.auth_view_keyboard_shadow, "field 'keyboardShadowView'");
    // Keypad digits: buttonN is bound to auth_view_button_N for N from 0 to 9, so button7 refers
    // to the view with id auth_view_button_7.
    target.button0 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_0, "field 'button0'", Button.class);
    target.button1 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_1, "field 'button1'", Button.class);
    target.button2 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_2, "field 'button2'", Button.class);
    target.button3 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_3, "field 'button3'", Button.class);
    target.button4 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_4, "field 'button4'", Button.class);
    target.button5 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_5, "field 'button5'", Button.class);
    target.button6 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_6, "field 'button6'", Button.class);
    target.button7 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_7, "field 'button7'", Button.class);
    target.button8 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_8, "field 'button8'", Button.class);
    target.button9 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_9, "field 'button9'", Button.class);
    // Enter and backspace are bound as ImageButton rather than Button, so the layout must declare
    // a compatible type or binding fails.
    target.buttonEnter = Utils.findRequiredViewAsType(source, R.id.auth_view_button_enter, "field 'buttonEnter'", ImageButton.class);
    target.buttonBackSpace = Utils.findRequiredViewAsType(source, R.id.auth_view_button_bs, "field 'buttonBackSpace'", ImageButton.class);
    // Mail-confirmed screen: its header text, image and button.
    target.mailConfirmedTitle = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_header, "field 'mailConfirmedTitle'", TextView.class);
    target.mailConfirmed = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_img, "field 'mailConfirmed'", ImageView.class);
    target.mailConfirmedButton = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_button, "field 'mailConfirmedButton'", Button.class);
    // Profile screen: the update button, avatar image, rating text and the untyped background
    // view.
    target.updateProfile = Utils.findRequiredViewAsType(source, R.id.auth_view_update_profile, "field 'updateProfile'", Button.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.auth_view_user_icon, "field 'profileImage'", ImageView.class);
    target.ratingView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_rating, "field 'ratingView'", TextView.class);
    target.shadowView = Utils.findRequiredView(source, R.id.auth_view_user_info_background, "field 'shadowView'");
    // Icons for name, phone, mail and birthday, in the same order as the four profile inputs
    // below.
    target.nameImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_icon, "field 'nameImageView'", ImageView.class);
    target.phoneImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_icon, "field 'phoneImageView'", ImageView.class);
    target.mailImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_icon, "field 'mailImageView'", ImageView.class);
    target.bDayImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_icon, "field 'bDayImageView'", ImageView.class);
    // Profile value inputs bound to the *_info_value ids. These are separate from the entry form
    // inputs, which are bound at the top to the plain *_value ids.
    target.profileNameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_info_value, "field 'profileNameTextInput'", TextInputEditText.class);
    target.profilePhoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_info_value, "field 'profilePhoneTextInput'", TextInputEditText.class);
    target.profileMailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_info_value, "field 'profileMailTextInput'", TextInputEditText.class);
    target.profileBDayTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_info_value, "field 'profileBDayTextInput'", TextInputEditText.class);
  }

  @Override
  public void unbind() {
  }
}
