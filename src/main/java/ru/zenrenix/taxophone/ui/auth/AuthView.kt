/*
 * Runs a sign-in and profile form inside one view that can show five screens: contact inputs with
 * a privacy-policy checkbox, mail check, mail confirmed, four-digit code entry on an on-screen
 * keypad, and profile editing. The caller stores a screen with setDisplayState and then calls
 * showCodeInput(), which animates groups of views out and in through ViewUtils2. Keypad presses
 * build the code string and render it into four cells. When the fourth digit arrives, the code is
 * pushed into a PublishSubject that getPhoneInputObservable returns. Other methods fill fields,
 * attach the caller's validation watchers and listeners, toggle buttons, and move one shared
 * progress bar over whichever control is busy. Several of them act only in a given display state,
 * so the state must be set before they are called.
 */
package ru.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.subjects.PublishSubject

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.mvp.base.BackCallback
import ru.zenrenix.taxophone.core.common.phone.PhoneNumbersHelper
import ru.zenrenix.taxophone.orderhistory.PrivacyPolicyFragment
import ru.zenrenix.taxophone.utils.GraphicsUtils
import ru.zenrenix.taxophone.utils.ScreenUtils
import ru.zenrenix.taxophone.utils.animation.ViewUtils2
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView
import ru.zenrenix.taxophone.view.view.order_edit_state.BackgroundType

/**
 * Holds every bound view and the shared mutable state: the code, displayState, the error blink
 * counters and the keyboard flag. It is also the PrivacyPolicyFragment listener, so load results
 * from the fragment placed by hideProgress come back to onDataLoaded and onDataFailed.
 */
class AuthView(context: Context) : BaseViewSwapLayout(context), AuthMvpView, PrivacyPolicyFragment.PrivacyPolicyListener {

    @Keep
    enum class DisplayState {
        INPUT_INFO,
        CHECK_MAIL,
        MAIL_CONFIRMED,
        CHECK_CODE,
        PROFILE
    }

    /**
     * Chooses which view setProgressAnchor ties the shared progress bar to. CLIENT_INFO and NONE
     * both fall back to the root layout.
     */
    @Keep
    enum class ProgressBarMode {
        CLIENT_INFO,
        START_AUTH,
        NEXT_REQUEST,
        PROFILE_UPDATE,
        MAIL_CONFIRMED,
        NONE
    }

    /**
     * Receives the code only when a keypad press completes the fourth digit. As a PublishSubject
     * it gives subscribers only values emitted after they subscribe, and setConfirmationCode never
     * feeds it.
     */
    private val codeSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Read by showCodeInput() and by the state-gated methods (showAcceptCheckBox,
     * setTimeToNextRequest, showCodeError, updateProfileVisibility). It is declared above the init
     * block, so it already holds INPUT_INFO when initView runs.
     */
    private var displayState = DisplayState.INPUT_INFO

    override fun getDisplayState(): DisplayState = displayState

    /**
     * Only stores the state; nothing on screen changes until showCodeInput() is called. Callers
     * therefore set the state first and then ask for the redraw.
     */
    override fun setDisplayState(displayState: DisplayState) {
        this.displayState = displayState
    }

    /**
     * The one progress bar shared by every busy state. setCommonLoadProgress moves it with
     * setProgressAnchor before toggling its visibility.
     */
    @BindView(R.id.auth_view_user_info_load_progress)
    lateinit var actionInProgress: ProgressBar
    @BindView(R.id.auth_view_profile_image)
    lateinit var profileImage: ImageView
    @BindView(R.id.auth_view_rating)
    lateinit var ratingView: TextView
    @BindView(R.id.auth_view_shadow)
    lateinit var shadowView: View
    /**
     * These lateinit fields are filled by ButterKnife.bind in initView, and reading any of them
     * before that throws. The name, phone and mail inputs belong to the INPUT_INFO screen, while
     * the profile* inputs further down belong to PROFILE.
     */
    @BindView(R.id.auth_view_name_input)
    lateinit var nameTextInput: TextInputEditText
    @BindView(R.id.auth_view_phone_input)
    lateinit var phoneTextInput: TextInputEditText
    @BindView(R.id.auth_view_mail_input)
    lateinit var mailTextInput: TextInputEditText
    @BindView(R.id.auth_view_user_name_image)
    lateinit var nameImageView: ImageView
    @BindView(R.id.auth_view_user_phone_image)
    lateinit var phoneImageView: ImageView
    @BindView(R.id.auth_view_user_mail_image)
    lateinit var mailImageView: ImageView
    @BindView(R.id.auth_view_profile_name_input)
    lateinit var profileNameTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_phone_input)
    lateinit var profilePhoneTextInput: TextInputEditText
    @BindView(R.id.auth_view_profile_mail_input)
    lateinit var profileMailTextInput: TextInputEditText
    @BindView(R.id.auth_view_start_auth)
    lateinit var startAuthButton: Button
    @BindView(R.id.auth_view_update_profile)
    lateinit var updateProfile: Button
    /**
     * Digit keys of the on-screen keypad. initView wires each one to addListenerDigit with its own
     * digit, and setCodeInputButtonsState enables or disables them together.
     */
    @BindView(R.id.auth_view_button_1)
    lateinit var button1: Button
    @BindView(R.id.auth_view_button_2)
    lateinit var button2: Button
    @BindView(R.id.auth_view_button_3)
    lateinit var button3: Button
    @BindView(R.id.auth_view_button_4)
    lateinit var button4: Button
    @BindView(R.id.auth_view_button_5)
    lateinit var button5: Button
    @BindView(R.id.auth_view_button_6)
    lateinit var button6: Button
    @BindView(R.id.auth_view_button_7)
    lateinit var button7: Button
    @BindView(R.id.auth_view_button_8)
    lateinit var button8: Button
    @BindView(R.id.auth_view_button_9)
    lateinit var button9: Button
    @BindView(R.id.auth_view_button_0)
    lateinit var button0: Button
    @BindView(R.id.auth_view_button_back_space)
    lateinit var buttonBackSpace: ImageButton
    @BindView(R.id.auth_view_button_enter)
    lateinit var buttonEnter: ImageButton
    /**
     * Four cells that renderCodeDigits fills with one character each, positions 0 to 3 in code
     * order.
     */
    @BindView(R.id.auth_view_code_input_0)
    lateinit var codeInput0: TextView
    @BindView(R.id.auth_view_code_input_1)
    lateinit var codeInput1: TextView
    @BindView(R.id.auth_view_code_input_2)
    lateinit var codeInput2: TextView
    @BindView(R.id.auth_view_code_input_3)
    lateinit var codeInput3: TextView
    @BindView(R.id.auth_view_user_b_day_image)
    lateinit var bDayImageView: ImageView
    @BindView(R.id.auth_view_keyboard_shadow)
    lateinit var keyboardShadowView: View
    @BindView(R.id.auth_view_code_input_error)
    lateinit var codeInputError: TextView
    @BindView(R.id.auth_view_code_input_header)
    lateinit var codeInputHeader: TextView
    @BindView(R.id.auth_view_code_next_request)
    lateinit var codeNextRequest: TextView
    @BindView(R.id.auth_view_profile_b_day_input)
    lateinit var profileBDayTextInput: TextInputEditText
    /**
     * Container into which hideProgress places the PrivacyPolicyFragment. It is shown and hidden
     * together with the accept checkbox in every state transition.
     */
    @BindView(R.id.auth_view_privacy_content)
    lateinit var webViewFrame: FrameLayout
    @BindView(R.id.auth_view_accept_check_box)
    lateinit var acceptCheckBox: AppCompatCheckBox
    @BindView(R.id.root)
    lateinit var rootLayout: ConstraintLayout
    @BindView(R.id.auth_view_end_auth)
    lateinit var nextRequestButton: Button
    /**
     * Underlines under the code cells. resizeCodeKeyboard narrows them on small screens, and
     * showInputInfoState checks codeInputUnderline0's visibility to tell whether it is leaving the
     * code screen.
     */
    @BindView(R.id.auth_view_code_input_underline_0)
    lateinit var codeInputUnderline0: View
    @BindView(R.id.auth_view_code_input_underline_1)
    lateinit var codeInputUnderline1: View
    @BindView(R.id.auth_view_code_input_underline_2)
    lateinit var codeInputUnderline2: View
    @BindView(R.id.auth_view_code_input_underline_3)
    lateinit var codeInputUnderline3: View
    /**
     * Image that showMailConfirmedState brings on screen. If its drawable is Animatable, that
     * method starts it once the image has been shown.
     */
    @BindView(R.id.auth_view_mail_confirmed)
    lateinit var mailConfirmed: ImageView
    @BindView(R.id.auth_view_mail_confirmed_title)
    lateinit var mailConfirmedTitle: TextView
    @BindView(R.id.auth_view_mail_confirmed_button)
    lateinit var mailConfirmedButton: Button

    /**
     * Remembered by setupTopBar or setTopBarButton so that setTopBarTitle can retitle the bar
     * later. It stays null until one of those runs.
     */
    private var topBarView: TopBarView? = null
    /**
     * Blink state for animateCodeErrorAlpha: errorVisible picks the next target alpha and
     * errorCount counts finished steps. showCodeError resets both before each blink run.
     */
    private var errorVisible = false

    /**
     * Digits typed so far, or null once cleared; the keypad never makes it longer than four.
     * setConfirmationCode can store any string, including a longer one, and renderCodeDigits shows
     * only its first four characters.
     */
    var code: String? = null
    private var errorCount = 0
    /**
     * False while a profile update is running (see setProfileUpdateProgressState). While it is
     * false, keyboard changes leave the update button's visibility untouched.
     */
    private var allowUpdateProfile = true
    /**
     * Set by onDataLoaded when the privacy policy fragment reports that its content loaded.
     */
    private var isPrivacyPolicyInflated = false

    /**
     * Guards showCodeInput(text, ...) so the phone mask and its validation watcher go onto
     * profilePhoneTextInput only on the first call. Later calls only replace the text.
     */
    private var phoneFormatApplied = false
    /**
     * Last keyboard state seen by the global layout listener. The profile mail focus listener
     * reads it so it does not ask for the keyboard when it is already open.
     */
    private var keyboardVisible = false

    /**
     * Runs after the property initializers above, so code, the state flags and codeSubject exist
     * before views are bound and listeners attached.
     */
    init {
        initView()
    }

    /**
     * текст заголовка подтверждения почты
     */
    override fun showErrorMessage(error: String?) {
        // Null clears the title text. The title only becomes visible through the CHECK_MAIL and
        // MAIL_CONFIRMED state transitions.
        mailConfirmedTitle.text = error
    }

    override fun setBackPressListener(listener: (Boolean) -> Unit) {
        // Puts the privacy policy title on the accept checkbox and forwards every checked change
        // to the listener as true or false. Each call replaces the previous change listener.
        acceptCheckBox.text = context.getText(R.string.privacy_policy_title)
        acceptCheckBox.setOnCheckedChangeListener { _, isChecked ->
            listener(isChecked)
        }
    }

    /**
     * добавление слушателя к родительскому лэйауту
     */
    private fun addParentLayoutListener() {
        // Takes the grandparent of nameTextInput, which the casts elsewhere treat as its
        // TextInputLayout, and skips registration if it is not a View. Each call adds another
        // ParentLayoutListener, so repeated showAvatar or showIcon calls stack listeners.
        val parentView = nameTextInput.parent.parent
        if (parentView is View) {
            parentView.viewTreeObserver.addOnGlobalLayoutListener(ParentLayoutListener(parentView, this))
        }
    }

    /**
     * изображение для ввода кода
     */
    override fun setCodeBackground(onClickListener: ((String) -> Unit), backgroundImage: Drawable) {
        // The enter key starts disabled here, and addListenerDigit enables it only once four
        // digits are typed. A click hands the caller the current code, or an empty string when
        // code is null.
        buttonEnter.setImageDrawable(backgroundImage)
        buttonEnter.isEnabled = false
        buttonEnter.setOnClickListener { onClickListener(code.orEmpty()) }
    }

    override fun showMessage(message: String?) {

        // A non-empty message is shown with the accent-tinted rating icon on its left. Null or
        // empty clears both the text and the icon, so no icon is left beside blank text.
        if (message.isNullOrEmpty().not()) {
            ratingView.text = message
            ratingView.setCompoundDrawablesWithIntrinsicBounds(
                    GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_rating_empty), null, null, null)
        } else {
            ratingView.text = null
            ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    /**
     * показать аватар пользователя
     */
    override fun showAvatar(image: Bitmap?, onClickListener: () -> Unit) {
        // Each call replaces the avatar click handler and then registers the parent layout
        // listener again.
        profileImage.setImageBitmap(image)
        profileImage.setOnClickListener { onClickListener() }
        addParentLayoutListener()
    }

    private fun showCodeInputError() {
        // Called once from initView. It sets the fixed code error text and also installs the
        // profile mail focus listener.
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        setProfileMailFocusListener()
    }

    /**
     * показать иконку пользователя
     */
    override fun showIcon(image: Drawable?, onClickListener: () -> Unit) {
        // Unlike showAvatar, this also sets the four profile field icons before registering the
        // layout listener.
        profileImage.setImageDrawable(image)
        profileImage.setOnClickListener { onClickListener() }
        setProfileIcons()
        addParentLayoutListener()
    }

    override fun showAcceptCheckBox() {
        // Ignored outside INPUT_INFO, so the state must be set before this is called. onDataFailed
        // can later disable the box again.
        if (displayState == DisplayState.INPUT_INFO) {
            acceptCheckBox.visibility = View.VISIBLE
            acceptCheckBox.isEnabled = true
        }
    }

    /**
     * Изменяет видимость надписи на изменение профиля
     */
    private fun updateProfileVisibility(keyboardOpened: Boolean) {
        // Example: in PROFILE with no update running, opening the keyboard makes the update button
        // GONE, freeing its space, and closing it makes the button VISIBLE again. While
        // allowUpdateProfile is false, both branches keep the current visibility, leaving
        // setProfileUpdateProgressState in control.
        if (displayState == DisplayState.PROFILE) {
            val newVisibility = if (keyboardOpened) {
                if (allowUpdateProfile) View.GONE else updateProfile.visibility
            } else {
                if (allowUpdateProfile) View.VISIBLE else updateProfile.visibility
            }
            updateProfile.visibility = newVisibility
        }
    }

    /**
     * Установить иконки профиля
     */
    private fun setProfileIcons() {
        nameImageView.setImageResource(R.drawable.ic_auth_view_user_name)
        phoneImageView.setImageResource(R.drawable.ic_auth_view_user_phone)
        mailImageView.setImageResource(R.drawable.ic_auth_view_user_mail)
        bDayImageView.setImageResource(R.drawable.ic_auth_view_user_b_day)
    }

    /**
     * The field's grandparent is cast to TextInputLayout to set the hint, which throws if the
     * layout nests the field differently. The text is set before the watcher is added, so the
     * initial value does not reach validationChecker. Each call adds one more watcher, so after a
     * repeat call the checker runs twice per edit.
     */
    override fun showNameInput(text: String?, validationChecker: ((String?) -> Unit)) {
        (nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_name_hint)
        nameTextInput.setText(text)
        addValidatedTextWatcher(nameTextInput, validationChecker)
    }

    /**
     * Order matters here. The mask watcher is installed before setText so the initial text is
     * formatted, and the validation watcher comes last so setText does not trigger it. Gaining
     * focus on an empty field inserts prefix, which then passes through both watchers; losing
     * focus does nothing.
     */
    override fun showPhoneVerification(text: String?, inputType: Int, mask: String, validationChecker: ((String?) -> Unit), prefix: String) {
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.imeOptions = inputType
        phoneTextInput.setOnFocusChangeListener { _, hasFocus -> if (phoneTextInput.text?.isEmpty() == true && hasFocus) phoneTextInput.setText(prefix) }
        applyPhoneMask(phoneTextInput, mask)
        phoneTextInput.setText(text)
        addValidatedTextWatcher(phoneTextInput, validationChecker)
    }

    /**
     * validateEmail decides whether the mail field itself is VISIBLE or GONE. showInputInfoState
     * reads that visibility to decide whether to show the field's container.
     */
    override fun showEmailInput(text: String?, validateEmail: Boolean, validationChecker: ((String?) -> Unit)) {
        (mailTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(text)
        mailTextInput.visibility = if (validateEmail) View.VISIBLE else View.GONE
        addValidatedTextWatcher(mailTextInput, validationChecker)
    }

    /**
     * применить маску для поля ввода телефона
     */
    private fun applyPhoneMask(textView: TextInputEditText, maskTemplate: String?) {
        // A null template gives a single open slot. Otherwise every PHONE_MASK_SLOT_TARGET
        // character is swapped for PHONE_MASK_SLOT_REPLACEMENT before the underscore-slot parser
        // reads the mask.
        val slots = if (maskTemplate == null) {
            ru.tinkoff.decoro.slots.PredefinedSlots.SINGLE_SLOT
        } else {
            val mask = maskTemplate.replace(
                    PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                    PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString())
            ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser().parseSlots(mask)
        }
        // createTerminated builds a mask that takes no input beyond its slots, and installOn
        // attaches the formatting watcher to the field. Nothing here removes an earlier watcher,
        // so showCodeInput uses phoneFormatApplied to install it only once on
        // profilePhoneTextInput.
        val formatWatcher = ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots))
        formatWatcher.installOn(textView)
    }

    /**
     * Fills the profile phone field. setEditor captures the flag before it is flipped, so the
     * first call installs the mask, sets the text and then adds the validation watcher. Later
     * calls only set the text and reuse the existing mask and watcher.
     */
    override fun showCodeInput(text: String?, inputType: Int, mask: String, validationChecker: ((String?) -> Unit)) {
        (profilePhoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
        profilePhoneTextInput.imeOptions = inputType
        val setEditor = phoneFormatApplied
        if (!setEditor) applyPhoneMask(profilePhoneTextInput, mask)
        profilePhoneTextInput.setText(text)
        if (!setEditor) {
            phoneFormatApplied = true
            addValidatedTextWatcher(profilePhoneTextInput, validationChecker)
        }
    }

    /**
     * Profile name field. As with the other set-up methods, the text is set first and each call
     * adds another validation watcher.
     */
    override fun showTextInput(value: String?, validationChecker: ((String?) -> Unit)) {
        (profileNameTextInput.parent.parent as TextInputLayout).hint =context.getString(R.string.auth_view_name_hint)
        profileNameTextInput.setText(value)
        addValidatedTextWatcher(profileNameTextInput, validationChecker)
    }

    /**
     * Fills the profile mail field and shows it only when validateEmail is true. showProfileState
     * reads this visibility to decide whether the mail row and its icon appear.
     */
    override fun showPhoneError(error: String?, validateEmail: Boolean, validationChecker: ((String?) -> Unit)) {
        (profileMailTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(error)
        profileMailTextInput.visibility =  if (validateEmail) View.VISIBLE else View.GONE
        addValidatedTextWatcher(profileMailTextInput, validationChecker)
    }

    /**
     * The birthday field never opens the soft keyboard; any touch that goes down calls
     * dialogListener instead. The touch listener returns whatever performClick reports, and each
     * call replaces the previous touch listener.
     */
    override fun showConfirmDialog(value: String?, dialogListener: (() -> Unit)) {
        (profileBDayTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_b_day_hint)
        profileBDayTextInput.setText(value)
        profileBDayTextInput.showSoftInputOnFocus = false
        profileBDayTextInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) dialogListener.invoke()
            v.performClick()
        }
        // Bottom padding is normal_margin when no date is set and smallest_margin once one is. Top
        // padding is taken from compoundPaddingTop.
        profileBDayTextInput.setPadding(
                profileBDayTextInput.paddingLeft, profileBDayTextInput.compoundPaddingTop,
                profileBDayTextInput.paddingRight, context.resources.getDimension(if (value.isNullOrEmpty()) R.dimen.normal_margin else R.dimen.smallest_margin).toInt()
        )
    }

    /**
     * инициализация вида: кнопки ввода кода,
     * слушатель клавиатуры и текст ошибки кода
     */
    private fun initView() {
        // Inflated with attachToRoot false and then added by hand. ButterKnife.bind must follow
        // addView so the bound ids are found in this view's hierarchy.
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false)
        addView(view)
        ButterKnife.bind(this)
        button1.setOnClickListener { addListenerDigit("1") }
        button2.setOnClickListener { addListenerDigit("2") }
        button3.setOnClickListener { addListenerDigit("3") }
        button4.setOnClickListener { addListenerDigit("4") }
        button5.setOnClickListener { addListenerDigit("5") }
        button6.setOnClickListener { addListenerDigit("6") }
        button7.setOnClickListener { addListenerDigit("7") }
        button8.setOnClickListener { addListenerDigit("8") }
        button9.setOnClickListener { addListenerDigit("9") }
        button0.setOnClickListener { addListenerDigit("0") }
        // Backspace and the digit keys edit code directly, while the enter key is wired later by
        // setCodeBackground.
        buttonBackSpace.setOnClickListener { removeListenerDigit() }

        // The keyboard layout listener and the profile mail focus listener are set once here and
        // kept for the life of the view.
        addKeyboardLayoutListener()
        showCodeInputError()
    }

    /**
     * добавление код в Subject и ожидание 4 цифр для авторизации
     */
    private fun addListenerDigit(digit: String) {
        // Trace: with code "123", pressing digit "4" gives "1234", enables enter, redraws the
        // cells and emits "1234" once. A fifth press is ignored because the length check fails.
        // The code then stays "1234" until backspace, setConfirmationCode or clearCodeInput2
        // changes it.
        val actualToken = code ?: ""
        if (actualToken.length < 4) {
            val newToken = actualToken + digit
            code = newToken
            buttonEnter.isEnabled = newToken.length == 4
            renderCodeDigits()
            if (newToken.length == 4) {
                codeSubject.onNext(newToken)
            }
        }
    }

    /**
     * иконка кнопки удаления данных профиля
     */
    private fun getActionIcon(): Drawable? {
        // Builds a pressed-state selector from the remove-user-data icon and two colors.
        // setTopBarButton uses it as the top bar action button.
        val drawable = GraphicsUtils.createPressedSelectorFromResources(R.drawable.ic_remove_user_data,
                R.color.auth_view_toolbar_action_color, R.color.track_item_disable_text_color)
        return drawable
    }

    /**
     * получить из кнопок код
     */
    override fun getPhoneInputObservable(): PublishSubject<String> {
        // Returns the shared subject itself, so every subscriber sees the same four-digit
        // emissions.
        return codeSubject
    }

    override fun hideProgress() {
        // Places a new PrivacyPolicyFragment in the privacy container and registers this view as
        // its listener; commitNow runs the transaction at once. If the context is not an
        // AppCompatActivity, no fragment is placed.
        val fragment = PrivacyPolicyFragment()
        fragment.setListener(this)
        val appCompatActivity = context
        if (appCompatActivity is AppCompatActivity) {
            val fragmentTransaction = appCompatActivity.supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.auth_view_privacy_content, fragment)
            fragmentTransaction.commitNow()
        }
    }

    override fun onDataLoaded() {
        isPrivacyPolicyInflated = true
    }

    override fun onDataFailed() {
        // On a load failure the checkbox is shown but left unchecked and disabled, and the start
        // button is disabled. The user cannot go on from INPUT_INFO until another call enables
        // them.
        Toast.makeText(context, R.string.auth_view_privacy_policy_load_error, Toast.LENGTH_SHORT).show()
        acceptCheckBox.visibility = View.VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    /**
     * сообщение об отправке кода
     */
    override fun setCodeSendMessage(message: String?) {
        // Null hides the header but keeps its space (INVISIBLE). An empty string still counts as a
        // message and leaves the header VISIBLE.
        codeInputHeader.text = message
        codeInputHeader.visibility = if (message != null) View.VISIBLE else View.INVISIBLE
    }

    override fun setupTopBar(topBar: TopBarView, titleRes: Int, onBackPressed: BackCallback?) {

        // The bar is stored so setTopBarTitle can update it. A titleRes of 0 keeps whatever title
        // the bar already has.
        topBarView = topBar
        topBar.setShouldShowTitle(true)
        if (titleRes != 0) {
            topBar.setTitle(topBar.context.getString(titleRes))
        }
        topBar.setTitleBold()
        topBar.setBackgroundType(BackgroundType.WHITE)
        topBar.setBackBackgroundType(BackgroundType.WHITE)
        // The back callback is optional; with a null BackCallback the click does nothing.
        topBar.setClickListener { onBackPressed?.call() }
        topBar.setBackButtonState(true, false)
        topBar.refresh()
    }

    /**
     * Same set-up as setupTopBar, plus the remove-data action button built by getActionIcon.
     */
    override fun setTopBarButton(topBar: TopBarView, titleRes: Int, onBackPressed: BackCallback?, actionClickListener: TopBarView.ActionClickListener?) {
        topBarView = topBar
        topBar.setShouldShowTitle(true)
        if (titleRes != 0) {
            topBar.setTitle(topBar.context.getString(titleRes))
        }
        topBar.setTitleBold()
        topBar.setBackgroundType(BackgroundType.WHITE)
        topBar.setBackBackgroundType(BackgroundType.WHITE)
        topBar.setClickListener { onBackPressed?.call() }
        topBar.setBackButtonState(true, false)
        topBar.setActionButton(getActionIcon(), actionClickListener)
        topBar.refresh()
        // set up in onCreate, before the first layout, where refresh() does nothing: again once laid out
        topBar.post { topBar.refresh() }
    }

    override fun showResendTimer(timeToShow: Int, visibilityFlag: Boolean, resendButtonClick: (() -> Unit)) {
        // setText with an Int reads a string resource, so timeToShow must be a string resource id.
        // The button is left INVISIBLE here and enabled according to visibilityFlag, and each call
        // replaces its click listener.
        nextRequestButton.setText(timeToShow)
        nextRequestButton.visibility = View.INVISIBLE
        nextRequestButton.isEnabled = visibilityFlag
        nextRequestButton.setOnClickListener { resendButtonClick() }
    }

    override fun setTimeToNextRequest(value: String?) {
        // Only the code screen shows this text. Null or empty text keeps its space INVISIBLE, any
        // other text is VISIBLE, and in every other state it is GONE.
        if (displayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = value
            codeNextRequest.visibility = if (value == null || value.isEmpty()) View.INVISIBLE else View.VISIBLE
        } else {
            codeNextRequest.visibility = View.GONE
        }
    }

    /**
     * кнопка обновления профиля
     */
    override fun showStepButton(titleRes: Int, isEnable: Boolean, clickListener: (() -> Unit)) {
        // Sets the text, enabled state and click handler of the profile update button. Its
        // visibility is left to setProfileUpdateProgressState and the keyboard listener.
        updateProfile.text = context.getText(titleRes)
        updateProfile.isEnabled = isEnable
        updateProfile.setOnClickListener { clickListener() }
    }

    override fun showButton(titleRes: Int, clickListener: (() -> Unit)) {
        // Start button of the INPUT_INFO screen. Its enabled state is also changed by
        // setStartAuthProgressState, setLoading and onDataFailed.
        startAuthButton.setText(titleRes)
        startAuthButton.setOnClickListener { clickListener() }
    }

    /**
     * кнопка подтверждения почты
     */
    override fun showStep(titleRes: Int, isEnable: Boolean, clickListener: (() -> Unit)) {
        // Button of the mail screens; showCheckMailState and showMailConfirmedState make it
        // visible.
        mailConfirmedButton.setText(titleRes)
        mailConfirmedButton.isEnabled = isEnable
        mailConfirmedButton.setOnClickListener { clickListener() }
    }

    override fun setTopBarTitle(title: String) {
        // Does nothing until setupTopBar or setTopBarButton has stored a bar.
        val topBar = topBarView
        if (topBar != null) {
            topBar.setTitle(title)
            topBar.refresh()
        }
    }

    /**
     * обработчик удаления кода
     * высчитывание последнего вводимые цифры
     * активация кнопки, когда 4 цифры введены
     */
    private fun removeListenerDigit() {
        // Drops the last character: "123" becomes "12", the cells redraw, and enter is off because
        // only a four-character code enables it. With a null or empty code there is nothing to
        // remove, so enter is just disabled.
        val actualToken = code

        if (actualToken != null && actualToken.isNotEmpty()) {
            val newToken = actualToken.substring(0, actualToken.length - 1)
            this.code = newToken
            buttonEnter.isEnabled = newToken.length == 4
            renderCodeDigits()
        } else {
            buttonEnter.isEnabled = false
        }
    }

    override fun showCodeInput() {
        // The only place that turns displayState into a screen. Each branch animates views out and
        // in, so calling it twice for the same state runs the transition again.
        when(displayState) {
            DisplayState.INPUT_INFO -> showInputInfoState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
        }
    }

    override fun setConfirmationCode(code: String?) {
        // Stores and renders the code without enabling enter or emitting to codeSubject. Null
        // clears all four cells.
        this.code = code
        renderCodeDigits()
    }

    override fun setCodeInputButtonsState(state: Boolean) {
        // Disabling the keys also disables enter, but enabling them leaves enter as it is, so it
        // stays off until the fourth digit is typed. Only the two image buttons are dimmed, to
        // 0.65 alpha.
        button0.isEnabled = state
        button1.isEnabled = state
        button2.isEnabled = state
        button3.isEnabled = state
        button4.isEnabled = state
        button5.isEnabled = state
        button6.isEnabled = state
        button7.isEnabled = state
        button8.isEnabled = state
        button9.isEnabled = state
        buttonBackSpace.isEnabled = state
        if(!state) buttonEnter.isEnabled = false
        buttonBackSpace.alpha = if(state) 1f else 0.65f
        buttonEnter.alpha = if(state) 1f else 0.65f
    }

    override fun setMailConfirmedButtonState(state: Boolean) {
        mailConfirmedButton.isEnabled = state
    }

    override fun setUpdateProfileButtonState(state: Boolean) {
        updateProfile.isEnabled = state
    }

    /**
     * Only toggles whether resend can be tapped; the button's visibility is unchanged.
     */
    override fun setNextRequestProgressState(visibilityFlag: Boolean) {
        nextRequestButton.isEnabled = visibilityFlag
    }

    override fun setProfileUpdateProgressState(visibilityFlag: Boolean) {
        // clearError hides the soft keyboard first. While an update runs, allowUpdateProfile is
        // false, so the keyboard listener cannot bring the hidden button back. INVISIBLE keeps the
        // button's space for a progress bar anchored in PROFILE_UPDATE mode.
        clearError()
        if (visibilityFlag) {
            allowUpdateProfile = false
            updateProfile.visibility = View.INVISIBLE
            updateProfile.isEnabled = false
        } else {
            allowUpdateProfile = true
            updateProfile.visibility = View.VISIBLE
            updateProfile.isEnabled = true
        }
    }

    override fun setStartAuthProgressState(visibilityFlag: Boolean) {
        // Hides the keyboard, then makes the start button INVISIBLE and disabled while busy. The
        // button keeps its space, so a START_AUTH progress bar sits in its place.
        clearError()
        startAuthButton.visibility = if (visibilityFlag) View.INVISIBLE else View.VISIBLE
        startAuthButton.isEnabled = !visibilityFlag
    }

    override fun setLoading(state: Boolean) {
        // Enables the start button when state is true and disables it when false.
        startAuthButton.isEnabled = state
    }

    /**
     * мигание ошибки кода и показ кнопки повторного запроса
     */
    override fun showCodeError(isError: Boolean, nextRequestEnabled: Boolean) {
        // Acts only in CHECK_CODE; in any other state the resend button is simply made GONE. An
        // error restarts the blink: the flag and counter are reset and alpha is set to 0 before
        // animateCodeErrorAlpha runs. nextRequestEnabled decides whether resend can be tapped.
        if (displayState == DisplayState.CHECK_CODE) {
            if (isError) {
                errorVisible = false
                errorCount = 0
                codeInputError.alpha = 0f
                codeInputError.visibility = View.VISIBLE
                animateCodeErrorAlpha()
                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = nextRequestEnabled
            } else {
                codeInputError.visibility = View.INVISIBLE
            }
        } else {
            nextRequestButton.visibility = View.GONE
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    /**
     * сброс поля кода
     */
    private fun clearCodeInput2() {
        // Clears the code and all four cells. It is called on entering INPUT_INFO, CHECK_MAIL and
        // MAIL_CONFIRMED but not CHECK_CODE, so showing CHECK_CODE again keeps any digits already
        // typed.
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    /**
     * обработчик фокуса поля почты в профиле
     */
    private fun setProfileMailFocusListener() {
        // Bottom padding depends on focus and content. Leaving an empty field gives small_margin,
        // while leaving a filled one or gaining focus gives smallest_margin. Gaining focus also
        // asks for the soft keyboard unless the layout listener last saw it open.
        profileMailTextInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (profileMailTextInput.text.toString() == "")
                    profileMailTextInput.setPadding(
                            profileMailTextInput.paddingLeft,
                            profileMailTextInput.paddingTop,
                            profileMailTextInput.paddingRight,
                            context.resources.getDimension(R.dimen.small_margin).toInt()
                    )
                else
                    profileMailTextInput.setPadding(
                            profileMailTextInput.paddingLeft,
                            profileMailTextInput.paddingTop,
                            profileMailTextInput.paddingRight,
                            context.resources.getDimension(R.dimen.smallest_margin).toInt()
                    )
            } else {
                profileMailTextInput.setPadding(
                        profileMailTextInput.paddingLeft,
                        profileMailTextInput.paddingTop,
                        profileMailTextInput.paddingRight,
                        context.resources.getDimension(R.dimen.smallest_margin).toInt()
                )
                if (!keyboardVisible) {
                    showSoftKeyboard()
                }
            }
        }
    }

    override fun clearError() {
        // Hides the soft keyboard, passing whichever of the three INPUT_INFO fields has focus, or
        // this view if none does. Focus on the profile fields is not looked for.
        val focus = when {
            nameTextInput.hasFocus() -> nameTextInput

            phoneTextInput.hasFocus() -> phoneTextInput

            mailTextInput.hasFocus() -> mailTextInput

            else -> null
        }
        this.hideSoftKeyboard(focus ?: this)
    }

    private fun addKeyboardLayoutListener() {
        // Runs on every global layout. The keyboard counts as open when the view's height is more
        // than KEYBOARD_MIN_HEIGHT below ChatView.SCREEN_HEIGHT, and as closed otherwise. Layouts
        // while the view is not shown are ignored, so keyboardVisible keeps its last value.
        viewTreeObserver.addOnGlobalLayoutListener {
            val isOpen: Boolean

            if (ChatView.SCREEN_HEIGHT - height > ChatView.KEYBOARD_MIN_HEIGHT) {
                if (this.isShown) {
                    isOpen = true
                } else {
                    return@addOnGlobalLayoutListener
                }
            } else {
                if (this.isShown) {
                    isOpen = false
                } else {
                    return@addOnGlobalLayoutListener
                }
            }

            // The update button is adjusted before the new keyboard state is stored.
            updateProfileVisibility(isOpen)
            keyboardVisible = isOpen
        }
    }

    private fun setProgressAnchor(mode: ProgressBarMode) {
        // Starts from a clone of the current root constraints, so only the progress bar's
        // connections change; applyTo writes them back.
        val cons = androidx.constraintlayout.widget.ConstraintSet()
        cons.clone(rootLayout)
        when (mode) {
            ProgressBarMode.CLIENT_INFO, ProgressBarMode.NONE -> constrainProgressBar(cons, R.id.root)
            ProgressBarMode.START_AUTH -> constrainProgressBar(cons, R.id.auth_view_start_auth)
            ProgressBarMode.NEXT_REQUEST -> constrainProgressBar(cons, R.id.auth_view_end_auth)
            ProgressBarMode.PROFILE_UPDATE -> constrainProgressBar(cons, R.id.auth_view_update_profile)
            ProgressBarMode.MAIL_CONFIRMED -> constrainProgressBar(cons, R.id.auth_view_mail_confirmed_button)
        }
        cons.applyTo(rootLayout)
        rootLayout.requestLayout()
    }

    private fun constrainProgressBar(cons: androidx.constraintlayout.widget.ConstraintSet, id: Int) {
        // Each of the four calls links the progress bar to the anchor, using the same constraint
        // constant on both views and a 0 margin. The bar is therefore positioned over the anchor's
        // bounds.
        cons.connect(R.id.auth_view_user_info_load_progress, 6, id, 6, 0)
        cons.connect(R.id.auth_view_user_info_load_progress, 3, id, 3, 0)
        cons.connect(R.id.auth_view_user_info_load_progress, 7, id, 7, 0)
        cons.connect(R.id.auth_view_user_info_load_progress, 4, id, 4, 0)
    }

    override fun setCommonLoadProgress(visible: Boolean, mode: ProgressBarMode) {
        // The anchor is moved even when hiding. With visible false the bar is GONE and takes no
        // space.
        setProgressAnchor(mode)

        val visibility = if (visible) View.VISIBLE else View.GONE
        actionInProgress.visibility = visibility
    }

    override fun refreshView() {}

    private fun addValidatedTextWatcher(textView: TextInputEditText, validationChecker: ((String?) -> Unit)) {
        // Wraps validationChecker in a new ValidatedTextWatcher and adds it alongside any watchers
        // already on the field; none are removed.
        val watcher = ValidatedTextWatcher(validationChecker)
        textView.addTextChangedListener(watcher)
    }

    private fun resizeCodeKeyboard() {
        // Only on small screens. The keypad text size comes from getDimension, which is already in
        // pixels, hence COMPLEX_UNIT_PX so it is not scaled a second time. Underline widths, cell
        // margins and the resend margin are adjusted as well, and each run sets the same values.
        if (ScreenUtils.isSmallScreen()) {
            val keyboardButtonFontSize =
                context.resources.getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)

            button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button5.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button6.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button7.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button8.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)
            button9.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardButtonFontSize)

            applyUnderlineWidth(codeInputUnderline0)
            applyUnderlineWidth(codeInputUnderline1)
            applyUnderlineWidth(codeInputUnderline2)
            applyUnderlineWidth(codeInputUnderline3)

            applyTopMargin(codeInput0)
            applyTopMargin(codeInput1)
            applyTopMargin(codeInput2)
            applyTopMargin(codeInput3)

            resetNextRequestMargin()
        }
    }

    /**
     * Размещаем код по полям
     */
    private fun renderCodeDigits() {
        // Pads the code to four characters with spaces, so "12" fills the cells with "1", "2", "
        // ", " ". Characters past index 3 map to no cell and are skipped. A null or empty code
        // falls through to clear all four cells.
        code?.let {
            if (it.isNotEmpty()) {
                val tokenChars = it.toCharArray().toMutableList()
                while (tokenChars.size < 4) {
                    tokenChars.add(' ')
                }
                for ((position, char) in tokenChars.withIndex()) {
                    val textView = when (position) {
                        0 -> codeInput0
                        1 -> codeInput1
                        2 -> codeInput2
                        3 -> codeInput3
                        else -> null
                    }
                    textView?.text = char.toString()
                }
                // Returning here skips the clearing below once the cells are filled.
                return
            }
        }
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    private fun applyTopMargin(view: View) {
        // Casts the layout params to MarginLayoutParams, which throws if the parent uses plain
        // LayoutParams. Reassigning them and requesting layout makes the new margin take effect.
        if (ScreenUtils.isSmallScreen()) {
            val topMargin = this.resources.getDimension(R.dimen.small_margin).toInt()
            val layoutParams = view.layoutParams
            layoutParams?.let {
                (it as ViewGroup.MarginLayoutParams).topMargin = topMargin
                view.layoutParams = it
                view.requestLayout()
            }
        }
    }

    private fun applyUnderlineWidth(underlineView: View) {
        if (ScreenUtils.isSmallScreen()) {
            // getDimension returns pixels as a float, which is truncated to Int for the width.
            val width = this.resources.getDimension(R.dimen.auth_code_input_underline_width_small_dev)
            val layoutParams = underlineView.layoutParams

            layoutParams?.let {
                it.width = width.toInt()
                underlineView.layoutParams = it
                underlineView.requestLayout()
            }
        }
    }

    private fun animateCodeErrorAlpha() {
        // Worked run after showCodeError: at errorCount 0 alpha animates to 0 (already 0), then 1
        // goes to 1, 2 to 0, 3 to 1 and 4 to 0. At count 5 the error is set INVISIBLE. That is
        // five 150 ms steps, about 750 ms, giving two flashes.
        if (errorCount <= 4) {
            val startAlpha = if (errorVisible) 1f else 0f

            // Each finished step flips errorVisible, counts itself and starts the next step, so
            // the chain ends only through the count check above.
            val listener = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    errorVisible = errorVisible.not()
                    errorCount++
                    animateCodeErrorAlpha()
                }
            }

            codeInputError.animate()
                .alpha(startAlpha)
                .setDuration(150)
                .setInterpolator(AccelerateInterpolator())
                .setListener(listener)
                .start()
        } else {
            codeInputError.visibility = View.INVISIBLE
        }
    }

    private fun resetNextRequestMargin() {
        // Unlike the other small-screen helpers, this requests layout on rootLayout rather than on
        // the button.
        if (ScreenUtils.isSmallScreen()) {
            val layoutParams = nextRequestButton.layoutParams

            layoutParams?.let {
                (it as ViewGroup.MarginLayoutParams).topMargin = 0
                nextRequestButton.layoutParams = it
            }
            rootLayout.requestLayout()
        }
    }

    private fun resetProfileNameMargin() {
        // Run from the callback of the birthday field's show animation in showProfileState, and
        // only on small screens.
        if (ScreenUtils.isSmallScreen()) {
            val layoutParams = profileNameTextInput.layoutParams

            layoutParams?.let {
                (it as ViewGroup.MarginLayoutParams).topMargin = 0
                profileNameTextInput.layoutParams = it
                profileNameTextInput.requestLayout()
            }
        }
    }

    /**
     * There are two paths. If the code header is still visible the view is leaving the code
     * screen, so the code views are hidden first and the profile views are shown from the callback
     * of the keyboardShadowView hide. Otherwise the profile views are shown at once. The mail row
     * and its icon follow the profileMailTextInput visibility set by showPhoneError.
     */
    private fun showProfileState() {
        if (codeInputHeader.visibility == View.VISIBLE) {
            ViewUtils2.animateVisibility(codeInputHeader, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline3, false, null)

            ViewUtils2.animateVisibility(codeInput0, false, null)
            ViewUtils2.animateVisibility(codeInput1, false, null)
            ViewUtils2.animateVisibility(codeInput2, false, null)
            ViewUtils2.animateVisibility(codeInput3, false, null)

            ViewUtils2.animateVisibility(button0, false, null)
            ViewUtils2.animateVisibility(button1, false, null)
            ViewUtils2.animateVisibility(button2, false, null)
            ViewUtils2.animateVisibility(button3, false, null)
            ViewUtils2.animateVisibility(button4, false, null)
            ViewUtils2.animateVisibility(button5, false, null)
            ViewUtils2.animateVisibility(button6, false, null)
            ViewUtils2.animateVisibility(button7, false, null)
            ViewUtils2.animateVisibility(button8, false, null)
            ViewUtils2.animateVisibility(button9, false, null)
            ViewUtils2.animateVisibility(buttonEnter, false, null)
            ViewUtils2.animateVisibility(buttonBackSpace, false, null)

            ViewUtils2.animateVisibility(codeNextRequest, false, null)
            ViewUtils2.animateVisibility(nextRequestButton, false, null)

            ViewUtils2.animateVisibility(mailConfirmed, false, null)
            ViewUtils2.animateVisibility(mailConfirmedTitle, false, null)

            // Chaining through this callback puts the profile views after the keypad hide rather
            // than in the same pass.
            ViewUtils2.animateVisibility(keyboardShadowView, false) {
                ViewUtils2.animateVisibility(actionInProgress, false, null)
                ViewUtils2.animateVisibility(profileImage, true, null)
                ViewUtils2.animateVisibility(ratingView, true, null)
                ViewUtils2.animateVisibility(shadowView, true, null)
                ViewUtils2.animateVisibility(nameImageView, true, null)
                ViewUtils2.animateVisibility(phoneImageView, true, null)
                if (profileMailTextInput.visibility != View.GONE) ViewUtils2.animateVisibility(mailImageView, true, null)
                ViewUtils2.animateVisibility(bDayImageView, true, null)
                ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, true, null)
                ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)
                if (profileMailTextInput.visibility != View.GONE) ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, true, null)
                ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, true) {
                    resetProfileNameMargin()
                }
            }
        } else {
            // In this path the mail row and icon are hidden outright when the mail field is GONE,
            // rather than just left out.
            ViewUtils2.animateVisibility(actionInProgress, false, null)
            ViewUtils2.animateVisibility(profileImage, true, null)
            ViewUtils2.animateVisibility(ratingView, true, null)
            ViewUtils2.animateVisibility(shadowView, true, null)
            ViewUtils2.animateVisibility(nameImageView, true, null)
            ViewUtils2.animateVisibility(phoneImageView, true, null)
            if (profileMailTextInput.visibility != View.GONE) {
                ViewUtils2.animateVisibility(mailImageView, true, null)
                ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, true, null)
            } else {
                ViewUtils2.animateVisibility(mailImageView, false, null)
                ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
            }
            ViewUtils2.animateVisibility(bDayImageView, true, null)
            ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, true, null)
            ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)
            ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, true) {
                resetProfileNameMargin()
            }

            ViewUtils2.animateVisibility(mailConfirmed, false, null)
            ViewUtils2.animateVisibility(mailConfirmedTitle, false, null)
        }
    }

    /**
     * Clears the code and hides the code, profile and mail views, then picks how to bring back the
     * contact inputs. They return after the mail title hides if it was visible, after the last
     * underline hides if the code screen was up, or immediately otherwise.
     */
    private fun showInputInfoState() {
        clearCodeInput2()

        ViewUtils2.animateVisibility(mailConfirmedButton, false, null)
        ViewUtils2.animateVisibility(codeInputHeader, false, null)
        ViewUtils2.animateVisibility(actionInProgress, false, null)

        ViewUtils2.animateVisibility(button0, false, null)
        ViewUtils2.animateVisibility(button1, false, null)
        ViewUtils2.animateVisibility(button2, false, null)
        ViewUtils2.animateVisibility(button3, false, null)
        ViewUtils2.animateVisibility(button4, false, null)
        ViewUtils2.animateVisibility(button5, false, null)
        ViewUtils2.animateVisibility(button6, false, null)
        ViewUtils2.animateVisibility(button7, false, null)
        ViewUtils2.animateVisibility(button8, false, null)
        ViewUtils2.animateVisibility(button9, false, null)
        ViewUtils2.animateVisibility(buttonEnter, false, null)
        ViewUtils2.animateVisibility(buttonBackSpace, false, null)

        ViewUtils2.animateVisibility(codeInput0, false, null)
        ViewUtils2.animateVisibility(codeInput1, false, null)
        ViewUtils2.animateVisibility(codeInput2, false, null)
        ViewUtils2.animateVisibility(codeInput3, false, null)
        ViewUtils2.animateVisibility(codeInputError, false, null)

        ViewUtils2.animateVisibility(nextRequestButton, false, null)
        ViewUtils2.animateVisibility(codeNextRequest, false)
        ViewUtils2.animateVisibility(profileImage, false, null)
        ViewUtils2.animateVisibility(ratingView, false, null)
        ViewUtils2.animateVisibility(shadowView, false, null)
        ViewUtils2.animateVisibility(nameImageView, false, null)
        ViewUtils2.animateVisibility(phoneImageView, false, null)
        ViewUtils2.animateVisibility(mailImageView, false, null)
        ViewUtils2.animateVisibility(bDayImageView, false, null)
        ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(updateProfile, false, null)

        // The mail title is checked first, so coming from a mail screen takes this branch even
        // when the underlines are also visible.
        if (mailConfirmedTitle.visibility == View.VISIBLE) {
            ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline3, false, null)
            ViewUtils2.animateVisibility(mailConfirmed, false, null)
            ViewUtils2.animateVisibility(mailConfirmedTitle, false) {
                ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, true, null)
                ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, true, null)
                // mailTextInput's own visibility, set by showEmailInput, decides whether its
                // container is shown.
                if (mailTextInput.visibility == View.VISIBLE) {
                    ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, true, null)
                } else {
                    ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
                }
                ViewUtils2.animateVisibility(startAuthButton, true, null)
                ViewUtils2.animateVisibility(acceptCheckBox, true, null)
                ViewUtils2.animateVisibility(webViewFrame, true, null)
            }
        } else if (codeInputUnderline0.visibility == View.VISIBLE) {
            ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline3, false) {
                ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, true, null)
                ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, true, null)
                if (mailTextInput.visibility == View.VISIBLE) {
                    ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, true, null)
                } else {
                    ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
                }
                ViewUtils2.animateVisibility(startAuthButton, true, null)
                ViewUtils2.animateVisibility(acceptCheckBox, true, null)
                ViewUtils2.animateVisibility(webViewFrame, true, null)
            }
        } else {
            ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, true, null)
            ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, true, null)
            if (mailTextInput.visibility == View.VISIBLE) {
                ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, true, null)
            } else {
                ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
            }
            ViewUtils2.animateVisibility(startAuthButton, true, null)
            ViewUtils2.animateVisibility(acceptCheckBox, true, null)
            ViewUtils2.animateVisibility(webViewFrame, true, null)
            ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
            ViewUtils2.animateVisibility(codeInputUnderline3, false, null)
        }
    }

    /**
     * Clears the code and keyboard and hides every other group. After the last underline hides, it
     * shows the title, the button and the confirmed image. The image's drawable animation starts
     * only after the image itself is shown, and only if the drawable is Animatable.
     */
    private fun showMailConfirmedState() {
        clearCodeInput2()
        clearError()

        ViewUtils2.animateVisibility(actionInProgress, false, null)
        ViewUtils2.animateVisibility(profileImage, false, null)
        ViewUtils2.animateVisibility(ratingView, false, null)
        ViewUtils2.animateVisibility(shadowView, false, null)
        ViewUtils2.animateVisibility(nameImageView, false, null)
        ViewUtils2.animateVisibility(phoneImageView, false, null)
        ViewUtils2.animateVisibility(mailImageView, false, null)
        ViewUtils2.animateVisibility(bDayImageView, false, null)
        ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(startAuthButton, false, null)
        ViewUtils2.animateVisibility(acceptCheckBox, false, null)
        ViewUtils2.animateVisibility(webViewFrame, false, null)

        ViewUtils2.animateVisibility(button0, false, null)
        ViewUtils2.animateVisibility(button1, false, null)
        ViewUtils2.animateVisibility(button2, false, null)
        ViewUtils2.animateVisibility(button3, false, null)
        ViewUtils2.animateVisibility(button4, false, null)
        ViewUtils2.animateVisibility(button5, false, null)
        ViewUtils2.animateVisibility(button6, false, null)
        ViewUtils2.animateVisibility(button7, false, null)
        ViewUtils2.animateVisibility(button8, false, null)
        ViewUtils2.animateVisibility(button9, false, null)
        ViewUtils2.animateVisibility(buttonEnter, false, null)
        ViewUtils2.animateVisibility(buttonBackSpace, false, null)

        ViewUtils2.animateVisibility(codeInput0, false, null)
        ViewUtils2.animateVisibility(codeInput1, false, null)
        ViewUtils2.animateVisibility(codeInput2, false, null)
        ViewUtils2.animateVisibility(codeInput3, false, null)
        ViewUtils2.animateVisibility(codeInputError, false, null)

        ViewUtils2.animateVisibility(nextRequestButton, false, null)
        ViewUtils2.animateVisibility(codeNextRequest, false, null)
        ViewUtils2.animateVisibility(updateProfile, false, null)

        ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline3, false) {
            ViewUtils2.animateVisibility(mailConfirmedTitle, true, null)
            ViewUtils2.animateVisibility(mailConfirmedButton, true, null)
            ViewUtils2.animateVisibility(mailConfirmed, true) {
                val drawable = mailConfirmed.drawable
                (drawable as? Animatable)?.start()
            }
        }
    }

    /**
     * Hides the same groups as MAIL_CONFIRMED, but the confirmed image is also hidden and the
     * title and button appear from its callback. The result is a screen with only the title and
     * button.
     */
    private fun showCheckMailState() {
        clearCodeInput2()
        clearError()

        ViewUtils2.animateVisibility(actionInProgress, false, null)
        ViewUtils2.animateVisibility(profileImage, false, null)
        ViewUtils2.animateVisibility(ratingView, false, null)
        ViewUtils2.animateVisibility(shadowView, false, null)
        ViewUtils2.animateVisibility(nameImageView, false, null)
        ViewUtils2.animateVisibility(phoneImageView, false, null)
        ViewUtils2.animateVisibility(mailImageView, false, null)
        ViewUtils2.animateVisibility(bDayImageView, false, null)
        ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(startAuthButton, false, null)
        ViewUtils2.animateVisibility(acceptCheckBox, false, null)
        ViewUtils2.animateVisibility(webViewFrame, false, null)

        ViewUtils2.animateVisibility(button0, false, null)
        ViewUtils2.animateVisibility(button1, false, null)
        ViewUtils2.animateVisibility(button2, false, null)
        ViewUtils2.animateVisibility(button3, false, null)
        ViewUtils2.animateVisibility(button4, false, null)
        ViewUtils2.animateVisibility(button5, false, null)
        ViewUtils2.animateVisibility(button6, false, null)
        ViewUtils2.animateVisibility(button7, false, null)
        ViewUtils2.animateVisibility(button8, false, null)
        ViewUtils2.animateVisibility(button9, false, null)
        ViewUtils2.animateVisibility(buttonEnter, false, null)
        ViewUtils2.animateVisibility(buttonBackSpace, false, null)

        ViewUtils2.animateVisibility(codeInput0, false, null)
        ViewUtils2.animateVisibility(codeInput1, false, null)
        ViewUtils2.animateVisibility(codeInput2, false, null)
        ViewUtils2.animateVisibility(codeInput3, false, null)
        ViewUtils2.animateVisibility(codeInputError, false, null)

        ViewUtils2.animateVisibility(nextRequestButton, false, null)
        ViewUtils2.animateVisibility(codeNextRequest, false, null)
        ViewUtils2.animateVisibility(updateProfile, false, null)

        ViewUtils2.animateVisibility(codeInputUnderline0, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline1, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline2, false, null)
        ViewUtils2.animateVisibility(codeInputUnderline3, false, null)

        ViewUtils2.animateVisibility(mailConfirmed, false) {
            ViewUtils2.animateVisibility(mailConfirmedTitle, true, null)
            ViewUtils2.animateVisibility(mailConfirmedButton, true, null)
        }
    }

    /**
     * Does not clear the code. Contact, profile and mail views are hidden, and then, from the
     * mailConfirmed hide callback, the header, cells, underlines and keypad are shown. The error
     * and resend views stay hidden until showCodeError or setTimeToNextRequest reveal them.
     */
    private fun showCheckCodeState() {
        ViewUtils2.animateVisibility(actionInProgress, false, null)
        ViewUtils2.animateVisibility(profileImage, false, null)
        ViewUtils2.animateVisibility(ratingView, false, null)
        ViewUtils2.animateVisibility(shadowView, false, null)
        ViewUtils2.animateVisibility(mailConfirmedTitle, false, null)
        ViewUtils2.animateVisibility(nameImageView, false, null)
        ViewUtils2.animateVisibility(phoneImageView, false, null)
        ViewUtils2.animateVisibility(mailImageView, false, null)
        ViewUtils2.animateVisibility(bDayImageView, false, null)
        ViewUtils2.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(nameTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(mailTextInput.parent.parent as View, false, null)
        ViewUtils2.animateVisibility(updateProfile, false, null)

        ViewUtils2.animateVisibility(webViewFrame, false, null)

        ViewUtils2.animateVisibility(mailConfirmedButton, false, null)

        ViewUtils2.animateVisibility(startAuthButton, false, null)
        ViewUtils2.animateVisibility(acceptCheckBox, false, null)

        ViewUtils2.animateVisibility(mailConfirmed, false) {
            ViewUtils2.animateVisibility(codeInputHeader, true, null)
            ViewUtils2.animateVisibility(codeInput0, true, null)
            ViewUtils2.animateVisibility(codeInput1, true, null)
            ViewUtils2.animateVisibility(codeInput2, true, null)
            ViewUtils2.animateVisibility(codeInput3, true, null)

            ViewUtils2.animateVisibility(codeInputError, false)
            ViewUtils2.animateVisibility(codeInputUnderline0, true, null)
            ViewUtils2.animateVisibility(codeInputUnderline1, true, null)
            ViewUtils2.animateVisibility(codeInputUnderline2, true, null)
            ViewUtils2.animateVisibility(codeInputUnderline3, true, null)

            ViewUtils2.animateVisibility(nextRequestButton, false)
            ViewUtils2.animateVisibility(codeNextRequest, false)
            ViewUtils2.animateVisibility(keyboardShadowView, true, null)

            ViewUtils2.animateVisibility(button0, true, null)
            ViewUtils2.animateVisibility(button1, true, null)
            ViewUtils2.animateVisibility(button2, true, null)
            ViewUtils2.animateVisibility(button3, true, null)
            ViewUtils2.animateVisibility(button4, true, null)
            ViewUtils2.animateVisibility(button5, true, null)
            ViewUtils2.animateVisibility(button6, true, null)
            ViewUtils2.animateVisibility(button7, true, null)
            ViewUtils2.animateVisibility(button8, true, null)
            ViewUtils2.animateVisibility(button9, true, null)
            ViewUtils2.animateVisibility(buttonEnter, true, null)
            // The keypad resize is tied to the callback of the last keypad view, after every key
            // has been asked to show.
            ViewUtils2.animateVisibility(buttonBackSpace, true) {
                resizeCodeKeyboard()
            }
        }
    }
}
