package ru.zenrenix.taxophone.ui.auth

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.ActionCodeSettings
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.dialogs.AuthViewModel
import ru.zenrenix.taxophone.dialogs.BlackListDialog
import ru.zenrenix.taxophone.dialogs.ClearProfileDialog
import ru.zenrenix.taxophone.dialogs.ClientNotRegisteredDialog
import ru.zenrenix.taxophone.dialogs.DataLossDialog
import ru.zenrenix.taxophone.dialogs.SmsSendErrorDialog
import ru.zenrenix.taxophone.dialogs.StartMobileAppDialog
import ru.zenrenix.taxophone.dialogs.UnauthorizedDialog
import ru.zenrenix.taxophone.mvp.base.BackCallback as BackNavigationHandler
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker
import ru.zenrenix.taxophone.auth.AuthManager
import ru.zenrenix.taxophone.core.common.phone.PhoneNumbersHelper
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.BlockedException
import ru.zenrenix.taxophone.providers.auth.helpers.errors.ClientNotRegisteredException
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.CodeLimitException
import ru.zenrenix.taxophone.c.c.auth.AuthCodeTimer.WrongCodeException
import ru.zenrenix.taxophone.c.c.profile.AuthParams
import ru.zenrenix.taxophone.c.c.profile.ProfileData
import ru.zenrenix.taxophone.core.client.ClientInfoProvider
import ru.zenrenix.taxophone.client.info.ClientInfo
import ru.zenrenix.taxophone.core.locale.LocaleProvider
import ru.zenrenix.taxophone.logging.Logger
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider
import ru.zenrenix.taxophone.settings.GroupManager
import ru.zenrenix.taxophone.utils.GraphicsUtils
import ru.zenrenix.taxophone.utils.StringUtils
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots

/**
 * Presenter для управления авторизацией и регистрацией клиента.
 */
class AuthPresenter2(
    val context: Context
) : AuthPresenter, DataLossDialog.Listener {

    // ===== Зависимости =====

    @Inject
    lateinit var authProvider: AuthManager

    /**
     * Reads client data: email, current client with birthday and balance, the client list and the
     * profile update call made after a code is confirmed.
     */
    @Inject
    lateinit var clientInfoProvider: ClientInfoProvider

    @Inject
    lateinit var loggingProvider: Logger

    @Inject
    lateinit var localeProvider: LocaleProvider

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var vtmGroupProvider: GroupManager

    // ===== Состояние =====

    private lateinit var view: AuthMvpView
    /**
     * Per-second countdown for the next code request. It is non-null only while running, kept
     * apart from disposables, and only stopNextRequestTimer disposes it and sets it back to null.
     */
    private var nextRequestTimer: io.reactivex.disposables.Disposable? = null
    /**
     * Set only by onPause, and nothing here sets it back to false; once true,
     * showDataLossDialogIfNeeded always returns false.
     */
    private var exitConfirmed = false
    // Set when the screen was opened from creating an order
    private var startMode = false
    /**
     * Snapshot of the stored profile that formState.isChangedFrom compares against, both to enable
     * the update button and to decide whether a changed phone needs a new code. It stays null
     * until updatePersonalData runs, and resetAuthData sets it to four empty strings rather than
     * null.
     */
    private var profileData: ProfileData? = null
    /**
     * Assigned by registerSmsListener, which startSmsRetriever calls, and unregistered in onStop.
     */
    private lateinit var smsListener: SmsRetrieverReceiver
    /**
     * Holds the request, code input and unlock subscriptions so onDestroy can cancel them
     * together; per RxJava, anything added after that dispose is disposed at once.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * Form in progress, changed in place by the input listeners. It is saved as JSON before the
     * mail link is sent so restoreState can rebuild it, and resetAuthData replaces it with a fresh
     * instance.
     */
    private var formState = AuthParams()
    /**
     * Gate for codes read from SMS: applySmsCode closes it and unlockCodeInputDelayed opens it one
     * second later; typed codes through codeChangeListener do not consult it.
     */
    private var canSubmitCode = true
    /**
     * Random once per presenter, so every photo in one session reuses the same name for the crop
     * output in the cache dir and for the gallery copy; File(parent, child) joins the
     * slash-prefixed name under the parent directory.
     */
    private val photoFileName = "/${UUID.randomUUID()}.jpg"

    /**
     * Finds the first run of four digits: in "Your code 1234." it matches "1234", and in "123456"
     * it matches "1234" as well.
     */
    private val codeRegex by lazy { Regex("\\d{4}") }
    /**
     * One lazily made dialog instance, reused so showTooFrequentDialog attaches its close listener
     * only once.
     */
    private val tooFrequentDialog by lazy { AuthViewModel() }

    // ===== Инициализация =====

    init {
        // Injection must run first because restoreState reads authProvider, a lateinit field that
        // would throw if read uninjected. The view is not attached yet, so nothing in init may
        // touch it.
        injectDependencies()
        restoreState()
    }

    /**
     * Builds local midnight of the given date; month is zero-based as DatePickerDialog delivers
     * it, so (1990, 0, 15) gives 15 January 1990 00:00:00.000.
     */
    private fun createCalendar(year: Int, month: Int, dayOfMonth: Int): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /**
     * Error path of submitClientInfo: it clears the entered code, re-enables the code buttons and
     * hides progress. Only when the error text equals the localized resource string does it show
     * the code error and restart the request countdown; any other message ends here.
     */
    private fun onCodeError(error: Throwable) {
        loggingProvider.logException(error)
        view.setConfirmationCode(null)
        view.setCodeInputButtonsState(true)
        view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)

        // Error 102 offers a new code request
        if (error.message != null &&
            error.message == context.getString(R.string.activity_end_auth_error_102)) {
            view.showCodeError(true, canRequestNextCode())
            updateNextRequestState()
        }
    }

    /**
     * Success path of submitClientInfo, whose value is the result of updateClientInfo. On true it
     * logs, marks auth done and clears saved form state before InitialActivity restarts the app
     * flow, so restoreState finds nothing on the next open; on false it only shows a toast.
     */
    private fun onAuthSuccess(success: Boolean) {
        if (success) {
            analyticsProvider.logAuthCompleted()
            authProvider.onAuthCompleted()
            view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
            sendSmsReceiveAnalytics()
            sendAuthCompleteAnalytics()
            resetAuthData()
            finishWithInitialActivity()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Error path of submitAuth. It hides the same progress submitAuth showed, picking the profile
     * or start control by auth state, and then handleError picks the dialog.
     */
    private fun onAuthError(error: Throwable) {
        loggingProvider.logException(error)
        view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
        if (authProvider.isAuthenticated) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }
        handleError(error)
    }

    /**
     * Form value wins; otherwise the stored client email, or an empty string when neither exists.
     */
    private fun getEmail(): String {
        if (formState.mail.isNotEmpty()) {
            return formState.mail
        }
        return clientInfoProvider.email ?: ""
    }

    /**
     * Result of startAuth, used when no SMS code was involved; it does what onAuthSuccess does
     * except for the SMS receive event and the progress reset.
     */
    private fun onProfileAuthResult(success: Boolean) {
        if (success) {
            analyticsProvider.logAuthCompleted()
            authProvider.onAuthCompleted()
            sendAuthCompleteAnalytics()
            resetAuthData()
            finishWithInitialActivity()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Passed to confirmCode and startAuth as the contact: the mail for a signed-in user, the phone
     * for a signed-out one.
     */
    private fun getContactValue(): String {
        return if (authProvider.isAuthenticated) {
            formState.mail
        } else {
            formState.phone
        }
    }

    /**
     * Shared by the form button and submitInput. An unverified mail is handled first by sending
     * the sign-in link, then the SMS code if one is needed, otherwise startAuth directly.
     * setLoading(false) first switches off the control that updateSubmitButton enables by
     * validity.
     */
    private fun createSkipSmsAction(): () -> Unit = {
        view.setLoading(false)
        if (formState.mail.isNotEmpty() && !formState.isMailValidated) {
            resendVerificationMail()
        } else if (isSmsConfirmationNeeded()) {
            requestCode()
        } else {
            submitAuth()
        }
    }

    /**
     * Any edit, even retyping the same address, drops the validated flag, so createSkipSmsAction
     * will send a new link.
     */
    private fun mailChangeListener(): (String) -> Unit = { text ->
        val mail = text.trim()
        formState.isMailValidated = false
        formState.mail = mail
        updateSubmitButton()
    }

    /**
     * Nothing happens without an activity context. The group manager is reset before
     * InitialActivity starts, and this activity finishes after it.
     */
    private fun finishWithInitialActivity() {
        if (context is AppCompatActivity) {
            vtmGroupProvider.reset()
            InitialActivity.start(context)
            context.finish()
        }
    }

    /**
     * Firebase mail link sign-in requires handleCodeInApp set to true; the link target comes from
     * authProvider.mailConfirmationLink.
     */
    private fun buildActionCodeSettings(): ActionCodeSettings {
        return ActionCodeSettings.newBuilder()
            .setUrl(authProvider.mailConfirmationLink)
            .setHandleCodeInApp(true)
            .build()
    }

    /**
     * Runs from both the mail check and the mail confirmed screens. For a signed-in user it first
     * refreshes profileData from the provider, takes over a pending mail confirmation as
     * validated, and then asks for an SMS code only when the form phone differs from the stored
     * one. A signed-out user follows the same SMS or direct choice as createSkipSmsAction.
     */
    private fun createMailCheckListener(): () -> Unit = {
        if (authProvider.isAuthenticated) {
            updatePersonalData()
            if (authProvider.hasMailConfirmation) {
                authProvider.resetMailConfirmation()
                formState.isMailValidated = true
            }
            if (formState.phone != profileData?.phone) {
                requestCode()
            } else {
                submitAuth()
            }
        } else if (isSmsConfirmationNeeded()) {
            requestCode()
        } else {
            submitAuth()
        }
    }

    /**
     * Form name wins over the provider's stored name.
     */
    private fun getUserName(): String {
        if (formState.name.isNotEmpty()) {
            return formState.name
        }
        return authProvider.userName
    }

    /**
     * Both avatar views use this click action; the image source sheet opens only for an activity
     * context.
     */
    private fun photoClickAction(): () -> Unit = {
        if (context is AppCompatActivity) {
            showSelectImageDialog()
        }
    }

    /**
     * Stored trimmed, so a name made only of spaces counts as empty in hasValidInput.
     */
    private fun nameChangeListener(): (String) -> Unit = { text ->
        formState.name = text.trim()
        updateSubmitButton()
    }

    /**
     * Profile save button. The form is saved before anything else so it survives leaving the app
     * for the mail link. A changed mail wins over a changed phone: with both changed, the link
     * goes out first, and createMailCheckListener later sees the phone difference and requests the
     * code.
     */
    private fun updateProfileAction(): () -> Unit = {
        view.setUpdateProfileButtonState(false)
        authProvider.saveAuthParams(formState.toJson())
        if (formState.mail.isNotEmpty() && profileData?.mail != formState.mail) {
            resendVerificationMail()
        } else if (isSmsConfirmationNeeded() && profileData?.phone != formState.phone) {
            requestCode()
        } else {
            submitAuth()
        }
    }

    /**
     * Form phone wins over the phone saved by authProvider.
     */
    private fun getPhoneNumber(): String {
        if (formState.phone.isNotEmpty()) {
            return formState.phone
        }
        return authProvider.savedPhone
    }

    /**
     * Entry for codes read from SMS. Only four-character codes pass, and the gate drops repeats
     * within a second: two broadcasts of "1234" 300 ms apart submit once. The code is shown in the
     * field before it is submitted.
     */
    private fun applySmsCode(code: String) {
        if (code.length == 4 && canSubmitCode) {
            canSubmitCode = false
            view.setConfirmationCode(code)
            onCodeEntered(code)
            unlockCodeInputDelayed()
        }
    }

    /**
     * A null from normalizePhone is stored as an empty phone.
     */
    private fun phoneChangeListener(): (String) -> Unit = { text ->
        formState.phone = authProvider.normalizePhone(text.trim()) ?: ""
        updateSubmitButton()
    }

    /**
     * Error path of requestCode, handled like onAuthError: hide progress by auth state, then let
     * handleError pick the dialog.
     */
    private fun onCodeRequestError(error: Throwable) {
        loggingProvider.logException(error)
        view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
        if (authProvider.isAuthenticated) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }
        handleError(error)
    }

    /**
     * Consent changes only update the form and the submit button; hasValidInput requires consent
     * unless the name passes AuthHelper.isWorkDone.
     */
    private fun agreementChangeListener(): (Boolean) -> Unit = { accepted ->
        formState.isPolicyAccepted = accepted
        updateSubmitButton()
    }

    /**
     * Result of requestCode. The start progress is hidden only when the code screen is not already
     * up, because a resend from that screen set a different mode. After a mail confirmation it
     * consumes the confirmation and saves the current form again; restoreState replaces formState
     * only when formState is empty.
     */
    private fun onCodeRequestResult(success: Boolean) {
        if (view.getDisplayState() != AuthView.DisplayState.CHECK_CODE) {
            view.setStartAuthProgressState(false)
        }
        if (success) {
            if (authProvider.hasMailConfirmation) {
                authProvider.resetMailConfirmation()
                restoreState()
                authProvider.clearSavedAuthParams()
                authProvider.saveAuthParams(formState.toJson())
            }
            showCodeScreen()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * StringUtils picks a format pattern for the value, applied with the provider's locale so
     * decimal separators follow it.
     */
    private fun formatBalance(value: Double): String {
        val format = StringUtils.getNumberFormat(value)
        return String.format(localeProvider.locale, format, value)
    }

    /**
     * Does nothing for an empty mail. The validated flag is cleared and saved before the send, so
     * a restored form still counts the mail as unverified. On failure it shows a toast and
     * setLoading(true) turns the submit control back on.
     */
    private fun resendVerificationMail() {
        if (formState.mail.isNotEmpty()) {
            formState.isMailValidated = false
            authProvider.saveAuthParams(formState.toJson())
            authProvider.firebaseAuth.sendSignInLinkToEmail(formState.mail, buildActionCodeSettings())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        showMailCheckScreen()
                    } else {
                        Toast.makeText(
                            context,
                            R.string.firebase_send_mail_verification_error,
                            Toast.LENGTH_SHORT
                        ).show()
                        view.setLoading(true)
                    }
                }
        }
    }

    /**
     * Hides the progress that loadClientProfile showed, then logs and shows a toast.
     */
    private fun onProfileLoadError(error: Throwable) {
        view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
        loggingProvider.logException(error)
        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show()
    }

    /**
     * Crop output target in the external cache dir; getPhotoUri wraps it as a file Uri.
     */
    private fun getPhotoFile(): File {
        return File(context.externalCacheDir, photoFileName)
    }

    /**
     * Null, which loadClientProfile passes when signed out, and an empty list both leave the view
     * untouched. Otherwise it fills formState from the providers only if it is empty and builds
     * the profile fields from it.
     */
    private fun onProfileLoaded(clients: List<ClientInfo>?) {
        if (!clients.isNullOrEmpty()) {
            view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
            loadFormFromProvider()
            view.showTextInput(formState.name, nameChangeListener())
            view.showCodeInput(
                formState.phone,
                if (authProvider.isMailAuthDisabled) 6 else 5,
                authProvider.phoneMask!!,
                phoneChangeListener()
            )
            view.showPhoneError(
                formState.mail,
                formState.hasData(authProvider.phonePrefix),
                mailChangeListener()
            )
            view.showConfirmDialog(formatDate(getClientBirthdayCalendar()), createDatePickerAction())
            view.showStepButton(
                R.string.special_transport_set_new_time_btn,
                formState.isChangedFrom(profileData),
                updateProfileAction()
            )
            val balance = clientInfoProvider.currentClient?.balance
            // A balance above -1.0 is shown formatted, for example 0.0 or 125.5, while -1.0 or
            // less clears the message.
            if (balance!! > -1.0) {
                view.showMessage(formatBalance(clientInfoProvider.currentClient?.balance!!))
            } else {
                view.showMessage(null)
            }
        }
    }

    /**
     * Errors from the view's code input stream are logged and reported with a toast.
     */
    private fun onCodeInputError(error: Throwable) {
        loggingProvider.logException(error)
        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show()
    }

    /**
     * Used after handleError's dialogs for wrong code, unregistered client and blocked client, and
     * by goBackToStart: clears only the phone and redraws the form for the current auth state.
     */
    private fun resetPhoneInput() {
        formState.phone = ""
        if (authProvider.isAuthenticated) {
            showProfile()
        } else {
            showInputInfo()
        }
    }

    /**
     * A signed-in user's top bar gets an action that opens the clear profile dialog; a signed-out
     * user's bar only has the title and back handler.
     */
    private fun updateTopBar(topBarView: TopBarView, navigationHandler: BackNavigationHandler?) {
        if (authProvider.isAuthenticated) {
            view.setTopBarButton(
                topBarView,
                R.string.activity_auth_title_after,
                navigationHandler,
                clearProfileClickListener()
            )
        } else {
            view.setupTopBar(topBarView, R.string.activity_auth_title_before, navigationHandler)
        }
    }

    /**
     * A positive delay, say 30, disables the request control and starts the countdown; null or a
     * value of zero or less enables it at once with no time text.
     */
    private fun updateNextRequestState() {
        val delay = authProvider.nextRequestDelay
        if (delay != null && delay > 0L) {
            view.setNextRequestProgressState(false)
            startNextRequestTimer()
        } else {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
        }
    }

    override fun hasValidInput(): Boolean {
        // A name recognised by AuthHelper only needs a valid phone
        val workDone = AuthHelper.isWorkDone(formState.name)
        val hasName = formState.name.isNotEmpty()
        val isPhoneValid = authProvider.isPhoneValid(formState.phone)
        if (workDone) {
            return isPhoneValid
        }
        // An empty mail passes only when mail is optional or mail auth is disabled, while a
        // non-empty mail must always be valid. For example, mail "" with mail required and mail
        // auth enabled makes the whole check false.
        val isMailValid = if (formState.mail.isNotEmpty()) {
            authProvider.isMailValid(formState.mail)
        } else {
            authProvider.isMailOptional || authProvider.isMailAuthDisabled
        }
        return hasName && isPhoneValid && isMailValid && formState.isPolicyAccepted
    }

    // Allows the next code submission after one second
    private fun unlockCodeInputDelayed() {
        // Kept in disposables so onDestroy cancels it; the one-second wait runs on io and the flag
        // is set on the main thread.
        val disposable = io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ canSubmitCode = true }, { error -> loggingProvider.logException(error) })
        disposables.add(disposable)
    }

    /**
     * Unlike updateNextRequestState, a null delay counts as not allowed here; only a known delay
     * of zero or less permits a new request.
     */
    private fun canRequestNextCode(): Boolean {
        val delay = authProvider.nextRequestDelay
        return delay != null && delay <= 0L
    }

    /**
     * SMS confirmation is skipped when authProvider disables it or when AuthHelper.isWorkDone
     * accepts the name.
     */
    private fun isSmsConfirmationNeeded(): Boolean {
        return authProvider.isSmsConfirmationEnabled && !AuthHelper.isWorkDone(formState.name)
    }

    /**
     * Referral value precedence: the code of a valid referralInfo, else a non-empty
     * authProvider.referralCode, else the literal text "null". With no referral info and an empty
     * code the event carries "null".
     */
    private fun sendAuthCompleteAnalytics() {
        val referralInfo = authProvider.referralInfo
        val bundle = Bundle()
        val referralCode = if (referralInfo != null && referralInfo.isValid) {
            referralInfo.code
        } else {
            if (authProvider.referralCode?.isNotEmpty() == true) authProvider.referralCode else "null"
        }
        bundle.putString("referral_code", referralCode)
        bundle.putString("first_launch", if (authProvider.isFirstLaunch) "true" else "false")
        analyticsProvider.logEvent("on_auth_complete", bundle)
        analyticsProvider.syncPaymentCardCount()
    }

    /**
     * Logged only from onAuthSuccess, the path that follows a confirmed SMS code.
     */
    private fun sendSmsReceiveAnalytics() {
        analyticsProvider.logEvent("on_auth_sms_receive", Bundle())
    }

    /**
     * The consent intent from the SMS User Consent API is started for result under request code
     * 848 so the user can approve sharing the message. The receiver listens for the SMS_RETRIEVED
     * broadcast and must be unregistered by onStop; each call replaces the smsListener reference.
     */
    private fun registerSmsListener() {
        smsListener = SmsRetrieverReceiver().apply {
            smsBroadcastReceiverListener = object : SmsRetrieverReceiver.SmsListener {
                override fun onConsentIntent(intent: Intent?) {
                    if (context is AppCompatActivity) {
                        if (intent != null) {
                            context.startActivityForResult(intent, 848)
                        }
                    }
                }

                override fun onTimeout() {}
            }
        }
        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        context.registerReceiver(smsListener, filter)
    }

    /**
     * Same internal file that saveProfilePhoto writes and loadUserPhoto reads.
     */
    private fun deleteProfilePhoto() {
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Logout sequence: user, client data and tokens are cleared and logged before the photo is
     * deleted and the app restarts at InitialActivity.
     */
    private fun clearAllData() {
        authProvider.clearUser()
        authProvider.clearClientData()
        authProvider.clearTokens()
        analyticsProvider.logLogout()
        deleteProfilePhoto()
        finishWithInitialActivity()
    }

    /**
     * Only fills an empty form, so edits already made are never overwritten; called from init and
     * onCodeRequestResult.
     */
    private fun restoreState() {
        if (formState.isEmpty()) {
            val savedParams = authProvider.savedAuthParams
            if (savedParams != null && savedParams.isNotEmpty()) {
                formState = AuthParams.fromJson(authProvider.savedAuthParams)
            }
        }
    }

    /**
     * Pre-29 gallery path: MediaStore.insertImage copies the file into the media store and returns
     * its content Uri as text, and FileNotFoundException comes when the file cannot be read.
     */
    @Throws(FileNotFoundException::class)
    private fun insertIntoGallery(file: File): Uri {
        return Uri.parse(
            MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, null, null)
        )
    }

    /**
     * From API 29 the bitmap goes through the content resolver into DCIM by relative path; earlier
     * versions write a file into public DCIM and register it with insertIntoGallery. Any exception
     * is logged and yields null, which makes onPhotoTaken skip cropping.
     */
    private fun saveToGallery(bitmap: Bitmap): Uri? {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val contentResolver = context.contentResolver
                val values = ContentValues()
                values.put("_display_name", photoFileName)
                values.put("mime_type", "image/jpg")
                values.put("relative_path", Environment.DIRECTORY_DCIM)
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                val stream = contentResolver.openOutputStream(uri)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream!!)
                stream?.close()
                return uri
            }
            val dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
            val file = File(dcimPath, photoFileName)
            val stream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
            return insertIntoGallery(file)
        } catch (e: Exception) {
            loggingProvider.logException(e)
            return null
        }
    }

    /**
     * Returns null and logs instead of throwing when the text cannot be parsed, so callers show an
     * empty date.
     */
    private fun parseDate(value: String): Calendar? {
        try {
            val date = SimpleDateFormat("", localeProvider.locale).parse(value)
            if (date != null) {
                return Calendar.getInstance().apply { time = date }
            }
        } catch (e: Exception) {
            loggingProvider.logException(e)
        }
        return null
    }

    // Replaces the stored profile photo
    private fun saveProfilePhoto(bitmap: Bitmap) {
        var stream: FileOutputStream? = null
        try {
            // The old file is deleted before the stream opens, and the finally block closes the
            // stream even when compress throws.
            val file = File(context.filesDir, "profile.jpg")
            if (file.exists()) {
                file.delete()
            }
            stream = FileOutputStream(file)
            file.createNewFile()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        } catch (e: Exception) {
            loggingProvider.logException(e)
        } finally {
            stream?.close()
        }
    }

    /**
     * Sheet with three actions, each of which dismisses the sheet; gallery pick and camera start
     * activities whose results come back to the activity.
     */
    private fun showSelectImageDialog() {
        if (context is AppCompatActivity) {
            val bottomSheetDialog = BottomSheetDialog(context)
            val sheetView = context.layoutInflater.inflate(R.layout.select_image_layout, null)
            bottomSheetDialog.setContentView(sheetView)
            val selectImageFromView: TextView = sheetView.findViewById(R.id.select_image_from)
            val takePhotoView: TextView = sheetView.findViewById(R.id.take_photo)
            val closeView: TextView = sheetView.findViewById(R.id.close_select_image)
            selectImageFromView.setOnClickListener {
                pickImageFromGallery()
                bottomSheetDialog.dismiss()
            }
            takePhotoView.setOnClickListener {
                takePhoto()
                bottomSheetDialog.dismiss()
            }
            closeView.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        }
    }

    /**
     * Reached from applySmsCode, the view's code stream and codeChangeListener; only
     * four-character codes are stored, trimmed, and submitted.
     */
    private fun onCodeEntered(code: String) {
        if (code.length == 4) {
            formState.code = code.trim()
            submitClientInfo()
        }
    }

    /**
     * Baseline for isChangedFrom, read from authProvider and clientInfoProvider, with missing
     * email or birthday stored as empty strings.
     */
    private fun updatePersonalData() {
        profileData = ProfileData(
            authProvider.userName,
            authProvider.savedPhone,
            clientInfoProvider.email ?: "",
            clientInfoProvider.currentClient?.birthday ?: ""
        )
    }

    /**
     * Provider values load only into an empty form, so a form restored from saved params keeps the
     * user's pending edits.
     */
    private fun loadFormFromProvider() {
        if (formState.isEmpty()) {
            formState.name = authProvider.userName
            formState.phone = authProvider.savedPhone
            formState.mail = clientInfoProvider.email ?: ""
            formState.bDay = clientInfoProvider.currentClient?.birthday ?: ""
            updatePersonalData()
        }
    }

    /**
     * A signed-in user needs valid and changed data to enable update; a signed-out user needs only
     * valid data.
     */
    private fun updateSubmitButton() {
        if (authProvider.isAuthenticated) {
            view.setUpdateProfileButtonState(hasValidInput() && formState.isChangedFrom(profileData))
        } else {
            view.setLoading(hasValidInput())
        }
    }

    /**
     * Confirming the dialog runs clearAllData.
     */
    private fun showClearProfileDialog() {
        if (context is AppCompatActivity) {
            val dialog = ClearProfileDialog()
            dialog.setOnConfirmListener { clearAllData() }
            dialog.show(context.supportFragmentManager, "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG")
        }
    }

    /**
     * Confirms the code and then, through flatMap, updates the client info; updateClientInfo runs
     * only after confirmCode emits, and its result is what onAuthSuccess receives. An error from
     * either call goes to onCodeError, not to handleError, so a rejected code shows no dialog.
     */
    private fun submitClientInfo() {
        if (hasValidInput() && formState.code.length == 4) {
            view.setCodeInputButtonsState(false)
            view.setCommonLoadProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
            val disposable = authProvider.confirmCode(
                formState.phone,
                formState.name,
                formState.code,
                getContactValue(),
                formState.mail.isNotEmpty()
            )
                .flatMap {
                    clientInfoProvider.updateClientInfo(
                        formState.name,
                        formState.mail,
                        formState.bDay,
                        formState.mail.isNotEmpty()
                    )
                }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ success -> onAuthSuccess(success) }, { error -> onCodeError(error) })
            disposables.add(disposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shown by handleError for ClientNotRegisteredException; after it, handleError clears the
     * phone.
     */
    private fun showClientNotRegisteredDialog() {
        if (context is AppCompatActivity) {
            ClientNotRegisteredDialog()
                .show(context.supportFragmentManager, "CLIENT_NOT_REGISTERED_DIALOG_TAG")
        }
    }

    /**
     * Direct sign-in without an SMS code. The progress mode is PROFILE_UPDATE when signed in,
     * otherwise MAIL_CONFIRMED or START_AUTH depending on mail confirmation. The fourth argument
     * comes from getPhoneNumberFormatted, which formats the birthday, or is null when there is
     * none.
     */
    private fun submitAuth() {
        if (hasValidInput()) {
            val mode: AuthView.ProgressBarMode
            if (authProvider.isAuthenticated) {
                view.setProfileUpdateProgressState(true)
                mode = AuthView.ProgressBarMode.PROFILE_UPDATE
            } else {
                view.setLoading(false)
                view.setStartAuthProgressState(true)
                mode = if (authProvider.isMailConfirmed) {
                    AuthView.ProgressBarMode.MAIL_CONFIRMED
                } else {
                    AuthView.ProgressBarMode.START_AUTH
                }
            }
            view.setCommonLoadProgress(true, mode)
            if (view.getDisplayState() == AuthView.DisplayState.MAIL_CONFIRMED) {
                view.setMailConfirmedButtonState(false)
            }
            val disposable = authProvider.startAuth(
                formState.phone,
                formState.name,
                getContactValue(),
                getPhoneNumberFormatted(),
                formState.mail.isNotEmpty()
            )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ success -> onProfileAuthResult(success) }, { error -> onAuthError(error) })
            disposables.add(disposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Short locale date style for display; null yields an empty string.
     */
    private fun formatDate(calendar: Calendar?): String {
        return if (calendar != null) {
            DateFormat.getDateInstance(
                DateFormat.SHORT,
                localeProvider.locale
            ).format(calendar.time)
        } else ""
    }

    /**
     * Confirming dismisses the dialog and clears the whole form and saved params; handleError also
     * clears the phone right after showing it.
     */
    private fun showBlackListDialog() {
        if (context is AppCompatActivity) {
            val blackListDialog = BlackListDialog()
            blackListDialog.setListener {
                blackListDialog.dismiss()
                resetAuthData()
            }
            blackListDialog.show(context.supportFragmentManager, "BLACK_LIST_DIALOG_TAG")
        }
    }

    /**
     * CodeLimitException and any unknown error show their dialog and return with the form intact.
     * WrongCodeException, ClientNotRegisteredException and BlockedException show theirs and then
     * fall through to resetPhoneInput, so for a blocked client the phone field comes back empty.
     */
    private fun handleError(error: Throwable) {
        when (error) {
            is CodeLimitException -> {
                showTooFrequentDialog()
                return
            }
            is WrongCodeException -> showMobileAppNotAllowedDialog()
            is ClientNotRegisteredException -> showClientNotRegisteredDialog()
            is BlockedException -> showBlackListDialog()
            else -> {
                showSmsSendErrorDialog()
                return
            }
        }
        resetPhoneInput()
    }

    /**
     * Formats formState.bDay through getBirthDateCalendar, which falls back to today when parsing
     * fails, so a non-empty but unparsable birthday becomes today's date.
     */
    private fun getPhoneNumberFormatted(): String? {
        if (formState.bDay.isNotEmpty()) {
            return SimpleDateFormat("", localeProvider.locale)
                .format(getBirthDateCalendar().time)
        }
        return null
    }

    private fun showMobileAppNotAllowedDialog() {
        if (context is AppCompatActivity) {
            StartMobileAppDialog()
                .show(context.supportFragmentManager, "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG")
        }
    }

    /**
     * Builds the stored form of a picked date with the same formatter that getBirthDateCalendar
     * and parseDate use to read it back.
     */
    private fun getRegistrationDate(calendar: Calendar): String? {
        return SimpleDateFormat("", localeProvider.locale).format(calendar.time)
    }

    private fun showSmsSendErrorDialog() {
        if (context is AppCompatActivity) {
            SmsSendErrorDialog()
                .show(context.supportFragmentManager, "SMS_SEND_ERROR_DIALOG_DIALOG_TAG")
        }
    }

    /**
     * Form birthday wins over the client's stored birthday, or an empty string when neither
     * exists.
     */
    private fun getBirthDateString(): String {
        if (formState.bDay.isNotEmpty()) {
            return formState.bDay
        }
        return clientInfoProvider.currentClient?.birthday ?: ""
    }

    /**
     * Used for CodeLimitException and when authProvider already limits requests; closing the
     * dialog turns the submit control back on.
     */
    private fun showTooFrequentDialog() {
        if (context is AppCompatActivity) {
            if (tooFrequentDialog.getOnCloseListener() == null) {
                tooFrequentDialog.setOnCloseListener { view.setLoading(true) }
            }
            tooFrequentDialog.show(context.supportFragmentManager, "TOO_FREQUENT_ERROR_DIALOG_TAG")
        }
    }

    /**
     * Returns today's date when bDay is empty or cannot be parsed, so the date picker opens on
     * today.
     */
    private fun getBirthDateCalendar(): Calendar {
        if (formState.bDay.isNotEmpty()) {
            val format = SimpleDateFormat("", localeProvider.locale)
            try {
                val date = format.parse(formState.bDay)
                if (date != null) {
                    return Calendar.getInstance().apply {
                        time = date
                    }
                }
            } catch (e: Exception) {
                loggingProvider.logException(e)
            }
        }
        return Calendar.getInstance()
    }

    /**
     * When signed in, shows progress and loads the clients; when signed out, calls onProfileLoaded
     * with null, which draws nothing.
     */
    private fun loadClientProfile() {
        if (authProvider.isAuthenticated) {
            view.setCommonLoadProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
            val disposable = clientInfoProvider.loadClients()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ clients -> onProfileLoaded(clients) }, { error -> onProfileLoadError(error) })
            disposables.add(disposable)
        } else {
            onProfileLoaded(null)
        }
    }

    /**
     * Loads the internal profile file as a 640 px circular bitmap, bypassing the memory cache so a
     * replaced file is read again; with no file it shows a tinted default icon. Both views open
     * the image source sheet on click.
     */
    private fun loadUserPhoto() {
        val file = File(context.filesDir, "profile.jpg")
        if (file.exists()) {
            com.bumptech.glide.Glide.with(context)
                .asBitmap().load(file).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true).override(640, 640).circleCrop()
                .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                        view.showAvatar(resource, photoClickAction())
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            val drawable = GraphicsUtils.getTintedDrawable(
                R.drawable.ic_user_profile,
                R.color.auth_view_user_profile_icon_color
            )
            view.showIcon(drawable, photoClickAction())
        }
    }

    /**
     * Checks validity, then the provider's request limit, then picks a progress mode. A resend
     * from the code screen uses CLIENT_INFO and leaves the start and profile controls alone; from
     * the form it shows START_AUTH or PROFILE_UPDATE by auth state.
     */
    private fun requestCode() {
        if (hasValidInput()) {
            if (!authProvider.isCodeRequestLimited) {
                val mode: AuthView.ProgressBarMode
                if (authProvider.isAuthenticated) {
                    if (view.getDisplayState() != AuthView.DisplayState.CHECK_CODE) {
                        view.setProfileUpdateProgressState(true)
                        mode = AuthView.ProgressBarMode.PROFILE_UPDATE
                    } else {
                        mode = AuthView.ProgressBarMode.CLIENT_INFO
                    }
                } else {
                    if (view.getDisplayState() != AuthView.DisplayState.CHECK_CODE) {
                        view.setStartAuthProgressState(true)
                        mode = AuthView.ProgressBarMode.START_AUTH
                    } else {
                        mode = AuthView.ProgressBarMode.CLIENT_INFO
                    }
                }
                view.setCommonLoadProgress(true, mode)
                val disposable = authProvider.requestCode(formState.name, formState.phone)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ success -> onCodeRequestResult(success) }, { error -> onCodeRequestError(error) })
                disposables.add(disposable)
            } else {
                showTooFrequentDialog()
            }
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A signed-out user can always go back; a signed-in user only when authProvider allows leaving
     * the profile.
     */
    override fun canGoBack(): Boolean {
        return !authProvider.isAuthenticated || authProvider.isProfileExitAllowed
    }

    // Updates the wait time for the next code request every second
    private fun startNextRequestTimer() {
        if (nextRequestTimer == null) {
            // The emitted interval value is ignored; each tick makes updateTimer ask authProvider
            // for the remaining time. Flowable.interval ticks on RxJava's computation scheduler
            // and updates reach the main thread.
            nextRequestTimer = io.reactivex.Flowable.interval(1000L, TimeUnit.MILLISECONDS).timeInterval()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ updateTimer() }, { error -> loggingProvider.logException(error) })
        }
    }

    /**
     * Header for the code screen with the masked phone filled in, or null when no phone is
     * entered.
     */
    private fun getCodeSendMessage(): String? {
        val phone = getFormattedPhone()
        if (phone != null && phone.isNotEmpty()) {
            return context.getString(R.string.auth_view_code_input_header).format(phone)
        }
        return null
    }

    /**
     * The click does anything only while the user is signed in.
     */
    private fun clearProfileClickListener(): TopBarView.ActionClickListener {
        return TopBarView.ActionClickListener {
            if (authProvider.isAuthenticated) {
                showClearProfileDialog()
            }
        }
    }

    /**
     * The displayed text uses the short locale style, while bDay stores the text from
     * getRegistrationDate; the field is redrawn with a new picker action and the submit button is
     * refreshed.
     */
    private fun dateSetListener(): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val calendar = createCalendar(year, month, dayOfMonth)
            val formattedDate = formatDate(calendar)
            formState.bDay = getRegistrationDate(calendar)!!
            view.showConfirmDialog(formattedDate, createDatePickerAction())
            updateSubmitButton()
        }
    }

    /**
     * Resets the view only when a live timer is disposed; a timer that is already disposed keeps
     * its reference, so startNextRequestTimer will not create another while it is there.
     */
    private fun stopNextRequestTimer() {
        val timer = nextRequestTimer
        if (timer != null) {
            if (!timer.isDisposed()) {
                nextRequestTimer!!.dispose()
                nextRequestTimer = null
                view.setTimeToNextRequest(null)
                view.setNextRequestProgressState(true)
            }
        }
    }

    /**
     * Opens a date picker set to the current birthday, or today when there is none.
     */
    private fun createDatePickerAction(): () -> Unit = {
        val calendar = getBirthDateCalendar()
        DatePickerDialog(
            context,
            dateSetListener(),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Each value emitted by the view's observable goes to onCodeEntered; errors are logged and
     * shown as a toast.
     */
    private fun subscribeCodeInput() {
        val disposable = view.getPhoneInputObservable()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ code -> onCodeEntered(code) }, { error -> onCodeInputError(error) })
        disposables.add(disposable)
    }

    /**
     * The provider's mask has its placeholder character swapped before decoro parses it into
     * slots, and a terminated mask does not grow past those slots; the digits are inserted from
     * the front and the filled mask text is returned.
     */
    private fun getFormattedPhone(): String? {
        if (formState.phone.isNotEmpty()) {
            val maskTemplate = authProvider.phoneMask
            val slots = if (maskTemplate == null) {
                PredefinedSlots.SINGLE_SLOT
            } else {
                PhoneNumberUnderscoreSlotsParser().parseSlots(
                    maskTemplate.replace(
                        PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                        PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString()
                    )
                )
            }
            val mask = MaskImpl.createTerminated(slots)
            mask.insertFront(formState.phone)
            return mask.toString()
        }
        return null
    }

    /**
     * Typed-code listener for the code screen: a four-character value is stored and submitted
     * right away, without the one-second gate that SMS codes pass.
     */
    private fun codeChangeListener(): (String) -> Unit = { code ->
        if (code.length == 4) {
            formState.code = code.trim()
            onCodeEntered(code)
        }
    }

    /**
     * An empty wait time from the provider ends the countdown and enables the request control;
     * otherwise the text is refreshed each tick.
     */
    private fun updateTimer() {
        val waitTime = authProvider.nextRequestWaitTime
        if (waitTime == "") {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
            stopNextRequestTimer()
        } else {
            val message = context.getString(R.string.auth_view_next_code_request, waitTime)
            view.setTimeToNextRequest(message)
        }
    }

    /**
     * Null when there is no current client, no birthday, or text that parseDate cannot read.
     */
    private fun getClientBirthdayCalendar(): Calendar? {
        val client = clientInfoProvider.currentClient
        if (client != null && client.birthday != null) {
            return parseDate(client.birthday!!)
        }
        return null
    }

    /**
     * Resend action on the code screen, going through the same checks as a first request.
     */
    private fun requestCodeAction(): () -> Unit = {
        requestCode()
    }

    override fun onStop() {
        try {
            // Unregistering fails with IllegalArgumentException when the receiver is not
            // registered, which is ignored.
            context.unregisterReceiver(smsListener)
        } catch (e: IllegalArgumentException) {
            // the receiver is not registered
        }
    }

    /**
     * Picks the first screen: a signed-in user without a pending mail confirmation gets the
     * profile, a signed-out user without one gets the form, and any pending mail confirmation
     * leads to the mail confirmed screen.
     */
    override fun setupTopBar(topBarView: TopBarView, navigationHandler: BackNavigationHandler?) {
        updateTopBar(topBarView, navigationHandler)
        if (!authProvider.isAuthenticated || !authProvider.hasMailConfirmation) {
            if (authProvider.isAuthenticated) {
                showProfile()
                return
            }
            if (!authProvider.hasMailConfirmation) {
                showInputInfo()
                return
            }
        }
        showMailConfirmedScreen()
    }

    /**
     * The camera bitmap is copied into the gallery to obtain a Uri the crop intent can read; if
     * saving fails, nothing else happens.
     */
    override fun onPhotoTaken(bitmap: Bitmap?) {
        if (bitmap != null) {
            val uri = saveToGallery(bitmap)
            if (uri != null) {
                cropImage(uri)
            }
        }
    }

    /**
     * A null sender lets the SMS User Consent API match a message from any number; the receiver
     * for its broadcast is registered right after.
     */
    override fun startSmsRetriever() {
        SmsRetriever.getClient(context).startSmsUserConsent(null)
        registerSmsListener()
    }

    /**
     * Loads the cropped image as a 640 px circle, saves it as the profile photo, shows it, and
     * then deletes the image behind the Uri from the media store. cropImage also calls this with
     * the uncropped gallery Uri when no crop app exists.
     */
    override fun onPhotoCropped(imageUri: Uri) {
        if (imageUri.path?.isNotEmpty() == true) {
            com.bumptech.glide.Glide.with(context)
                .asBitmap().load(imageUri).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true).override(640, 640).circleCrop()
                .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                        saveProfilePhoto(resource)
                        view.showAvatar(resource, photoClickAction())
                        if (imageUri.path != null) {
                            if (imageUri.path!!.isNotEmpty()) {
                                val file = File(imageUri.path!!)
                                file.deleteFromGallery(context)
                            }
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /**
     * Stops any countdown, switches to the profile state, and fills each field from formState with
     * provider fallbacks. The birthday comes from the form or stored text, otherwise from the
     * client record.
     */
    override fun showProfile() {
        loadUserPhoto()
        stopNextRequestTimer()
        showDisplayState(AuthView.DisplayState.PROFILE)
        view.showTextInput(getUserName(), nameChangeListener())
        view.showCodeInput(
            getPhoneNumber(),
            if (authProvider.isMailAuthDisabled) 6 else 5,
            authProvider.phoneMask!!,
            phoneChangeListener()
        )
        view.showPhoneError(getEmail(), !authProvider.isMailAuthDisabled, mailChangeListener())
        val calendar = if (getBirthDateString().isNotEmpty()) {
            parseDate(getBirthDateString())
        } else {
            getClientBirthdayCalendar()
        }
        view.showConfirmDialog(formatDate(calendar), createDatePickerAction())
        view.showStepButton(
            R.string.special_transport_set_new_time_btn,
            formState.isChangedFrom(profileData),
            updateProfileAction()
        )
        val balance = clientInfoProvider.currentClient?.balance
        if (balance!! > -1.0) {
            view.showMessage(formatBalance(clientInfoProvider.currentClient?.balance!!))
        } else {
            view.showMessage(null)
        }
        view.setProfileUpdateProgressState(false)
        view.showErrorMessage(null)
        view.showCodeInput()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_after))
    }

    override fun isUserAuthorized(): Boolean {
        return authProvider.isAuthenticated
    }

    /**
     * Opens the camera for result under request code 846, or shows a toast when no app handles the
     * capture intent.
     */
    fun takePhoto() {
        if (context is AppCompatActivity) {
            val packageManager = context.packageManager
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivityForResult(intent, 846)
            } else {
                Toast.makeText(context, R.string.user_take_photo_no_app_exists, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Acts only when READ_EXTERNAL_STORAGE is granted, 0 being PackageManager.PERMISSION_GRANTED;
     * without it the call does nothing. The chooser is started for result under request code 845.
     */
    fun pickImageFromGallery() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            if (context is AppCompatActivity) {
                val packageManager = context.packageManager
                val intent = Intent("android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI)
                intent.type = "image/*"
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivityForResult(
                        Intent.createChooser(
                            intent,
                            context.getString(R.string.user_photo_select_dialog_positive)
                        ),
                        845
                    )
                } else {
                    Toast.makeText(context, R.string.user_photo_select_no_app_exists, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun injectDependencies() {
        // Fills the @Inject fields; every other method depends on this having run.
        TaxophoneApplication.application.injector.component.injectAuth(this)
    }

    override fun attachView(view: AuthMvpView) {
        // Must come before any call that touches the view, since the field is lateinit and would
        // throw if read first.
        this.view = view
    }

    override fun provideAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    override fun onPause() {
        if (context is AppCompatActivity) {
            // Setting the flag first makes any later showDataLossDialogIfNeeded call return false,
            // so the back press is not stopped by the data loss prompt.
            exitConfirmed = true
            context.onBackPressed()
        }
    }

    override fun onViewReady() {
        // Loads the profile for signed-in users and starts listening for codes from the view.
        loadClientProfile()
        subscribeCodeInput()
    }

    override fun showDisplayState(state: AuthView.DisplayState) {
        view.setDisplayState(state)
    }

    // Removes the image from the media store
    fun File.deleteFromGallery(context: Context): Boolean {
        // On API 29 and later the row is matched by file name in the images table, before that by
        // absolute path in the files table. The result says whether the file no longer exists on
        // disk.
        var selectionArgs = arrayOf(absolutePath)
        val contentResolver = context.contentResolver
        val uri: Uri?
        val selection: String
        if (Build.VERSION.SDK_INT >= 29) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            selectionArgs = arrayOf(name)
            selection = ""
        } else {
            uri = MediaStore.Files.getContentUri("external")
            selection = ""
        }
        contentResolver.delete(uri!!, selection, selectionArgs)
        return !exists()
    }

    /**
     * Shown after the sign-in link is sent, with the address in the message; the step button is
     * passed false and uses the same mail check listener as the confirmed screen. The mail input
     * event is logged each time this screen is shown.
     */
    override fun showMailCheckScreen() {
        stopNextRequestTimer()
        showDisplayState(AuthView.DisplayState.CHECK_MAIL)
        val message = context.getString(R.string.auth_view_mail_check_msg).format(formState.mail)
        view.showStep(R.string.activity_taxi_company_select_button, false, createMailCheckListener())
        view.showErrorMessage(message)
        view.showCodeInput()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before_check))
        analyticsProvider.logEvent("on_auth_mail_input", Bundle())
    }

    override fun onDestroy() {
        // Cancels every collected subscription; the countdown timer is separate and is not part of
        // this. Glide's memory cache is cleared afterwards.
        if (!disposables.isDisposed()) {
            disposables.dispose()
        }
        com.bumptech.glide.Glide.get(context).clearMemory()
        view.clearError()
    }

    /**
     * The resend button is enabled only when the delay is known and has run out. The code listener
     * and completion icon are attached, and the header names the masked phone.
     */
    override fun showCodeScreen() {
        stopNextRequestTimer()
        showDisplayState(AuthView.DisplayState.CHECK_CODE)
        view.showResendTimer(
            R.string.auth_view_code_next_request_button,
            canRequestNextCode(),
            requestCodeAction()
        )
        val completeIcon = GraphicsUtils.getDrawable(R.drawable.ic_code_complete)
        view.setCodeBackground(codeChangeListener(), completeIcon!!)
        view.setCodeSendMessage(getCodeSendMessage())
        view.clearError()
        view.showCodeInput()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before))
        view.setCodeInputButtonsState(true)
    }

    override fun onBackClick() {
        // Back works only when canGoBack allows it, and then returns to the profile or the form by
        // auth state.
        if (canGoBack()) {
            goToPreviousStep()
        }
    }

    /**
     * Marks the mail as validated and saves the form, so createSkipSmsAction will not resend the
     * link and a restored form keeps the flag.
     */
    override fun showMailConfirmedScreen() {
        stopNextRequestTimer()
        showDisplayState(AuthView.DisplayState.MAIL_CONFIRMED)
        formState.isMailValidated = true
        authProvider.saveAuthParams(formState.toJson())
        val message = context.getString(R.string.auth_view_mail_confirmed_msg)
        view.showStep(R.string.activity_taxi_company_select_button, true, createMailCheckListener())
        view.showErrorMessage(message)
        view.showCodeInput()
        view.setMailConfirmedButtonState(true)
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before_check))
    }

    /**
     * Delegates to authProvider.isAuthSkippable.
     */
    override fun isAuthSkippable(): Boolean {
        return authProvider.isAuthSkippable
    }

    /**
     * Progress is shown only for a signed-out user with a pending auth; a false value always hides
     * it.
     */
    override fun onClientInfoLoading(loading: Boolean) {
        if (loading) {
            if (authProvider.isAuthenticated || !authProvider.hasPendingAuth) {
                return
            }
            view.setCommonLoadProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
        } else {
            view.setCommonLoadProgress(false, AuthView.ProgressBarMode.NONE)
        }
    }

    /**
     * Requests a 1:1 crop at 640 by 640 px, written as JPEG to getPhotoUri, under request code
     * 847. With no crop app, the uncropped image goes straight to onPhotoCropped and a toast
     * explains it.
     */
    override fun cropImage(imageUri: Uri) {
        if (context is AppCompatActivity) {
            val packageManager = context.packageManager
            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(imageUri, "image/*")
            intent.putExtra("crop", "true")
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("outputX", 640)
            intent.putExtra("outputY", 640)
            intent.putExtra("scale", true)
            intent.putExtra("return-data", false)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            intent.putExtra("noFaceDetection", false)
            intent.putExtra("output", getPhotoUri())
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivityForResult(intent, 847)
            } else {
                onPhotoCropped(imageUri)
                Toast.makeText(context, R.string.user_photo_edit_no_app_exists, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun showUnauthorizedAccessDialog() {
        if (context is AppCompatActivity) {
            val dialog = UnauthorizedDialog()
            // Not cancelable, so the dialog cannot be dismissed by back or an outside tap.
            dialog.isCancelable = false
            dialog.show(context.supportFragmentManager, "UNAUTHORIZED_ACCESS_DIALOG_TAG")
        }
    }

    override fun getPhotoUri(): Uri {
        return Uri.fromFile(getPhotoFile())
    }

    override fun showDataLossDialogIfNeeded(): Boolean {
        // The prefix passes through the same normalizePhone used for formState.phone before
        // hasData sees it.
        val phonePrefix = authProvider.normalizePhone(authProvider.phonePrefix ?: "") ?: ""
        // A signed-out user is asked when the form holds data; a signed-in user when the form
        // differs from profileData. Returning true tells the caller the dialog is up.
        if (context is AppCompatActivity && !exitConfirmed &&
            (!authProvider.isAuthenticated && formState.hasData(phonePrefix) ||
                authProvider.isAuthenticated && formState.isChangedFrom(profileData))
        ) {
            val dialog = DataLossDialog()
            dialog.setListener(this)
            dialog.show(context.supportFragmentManager, "DATA_LOSS_DIALOG_TAG")
            return true
        }
        return false
    }

    override fun resetAuthData() {
        formState = AuthParams()
        // Empty strings rather than null, so later isChangedFrom checks compare against blanks.
        profileData = ProfileData("", "", "", "")
        authProvider.resetMailConfirmation()
        authProvider.clearSavedAuthParams()
        view.clearError()
    }

    override fun onDataLossDialogClosed(saved: Boolean) {}

    // Back from the code or mail step to the form
    override fun goToPreviousStep() {
        if (authProvider.isAuthenticated) {
            showProfile()
        } else {
            showInputInfo()
        }
    }

    override fun goBackToStart() {
        resetPhoneInput()
    }

    override fun submitInput() {
        // Runs the same three-way submit as the form button.
        createSkipSmsAction().invoke()
    }

    override fun setStartMode(startMode: Boolean) {
        this.startMode = startMode
    }

    override fun cancelPendingAuth() {
        // Cancels only for a signed-out user with an auth in progress.
        if (!authProvider.isAuthenticated && authProvider.hasPendingAuth) {
            authProvider.cancelPendingAuth()
        }
    }

    override fun showInputInfo() {
        // Redraws the signed-out form from formState; mail is required only when mail auth is
        // enabled and not optional, and agreementChangeListener is handed to the view through
        // setBackPressListener.
        stopNextRequestTimer()
        showDisplayState(AuthView.DisplayState.INPUT_INFO)
        view.showNameInput(formState.name, nameChangeListener())
        view.showPhoneVerification(
            formState.phone,
            if (!authProvider.isMailAuthDisabled && !authProvider.isMailOptional) 5 else 6,
            authProvider.phoneMask!!,
            phoneChangeListener(),
            authProvider.phonePrefix
        )
        view.showEmailInput(formState.mail, authProvider.isMailConfirmed, mailChangeListener())
        view.setBackPressListener(agreementChangeListener())
        view.hideProgress()
        view.showButton(R.string.activity_auth_title_no_sms, createSkipSmsAction())
        // The submit control starts enabled only when the restored form already validates.
        view.setLoading(hasValidInput())
        view.showCodeInput()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before))
        // The form open event is logged each time this screen is drawn.
        analyticsProvider.logEvent("on_auth_form_open", Bundle())
    }

    override fun onSmsReceived(message: String) {
        if (message.isNotEmpty()) {
            // The trimmed message is searched for its first four-digit run; "Your code: 5831"
            // yields "5831", which applySmsCode submits.
            val match = codeRegex.find(message.trim())
            if (match != null) {
                val code = match.value.trim()
                if (code.isNotEmpty()) {
                    applySmsCode(code)
                }
            }
        }
    }
}
