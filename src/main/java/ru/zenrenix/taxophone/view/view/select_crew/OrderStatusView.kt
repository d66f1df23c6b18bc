/*
 * Shows the status panel for a taxi order. It inflates its own layout, binds the child views and
 * wires five action buttons (cancel, driver call, acceleration, chat, client coming), whose clicks
 * go to the one OrderStatusListener given through setListener. The host calls the public show*
 * methods as the order moves through its stages. Each reads OrderManager and other singletons,
 * sets the status text and switches button, divider and progress visibility. Most of them end with
 * updateGuidelines, which narrows the button row when exactly two buttons are visible. Button
 * clicks are ignored while the flap view is visible, and statusViewCollapsed and startNotified are
 * the only state kept between calls.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker
import ru.zenrenix.taxophone.core.cancel.CancelReasonsRepository
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider
import ru.zenrenix.taxophone.crew.cache.CrewCache
import ru.zenrenix.taxophone.core.crew.CrewManager
import ru.zenrenix.taxophone.di3.OrderManager
import ru.zenrenix.taxophone.core.requirements.RequirementsManager
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.dialogs.CancelOrderDialog
import ru.zenrenix.taxophone.dialogs.MessageDialog
import ru.zenrenix.taxophone.utils.DateUtils
import ru.zenrenix.taxophone.utils.GraphicsUtils
import ru.zenrenix.taxophone.utils.animation.ViewUtils
import ru.zenrenix.taxophone.view.activities.base.DialogActivity
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView
import ru.zenrenix.taxophone.view.view.order_edit_state.CancelState

/**
 * The context must be a DialogActivity whenever the cancel confirmation or the cancelled warning
 * can be shown, because both dialogs cast it to get a fragment manager.
 */
class OrderStatusView(context: Context) : BaseViewSwapLayout(context) {

    interface Callback {
        fun onFinished()
    }

    interface ErrorHandler {
        fun onError(throwable: Throwable)
    }

    /**
     * The five button callbacks fire only when the flap is not visible at click time.
     * onCancelStateSelected and onCancelWarningShown come from dialog buttons instead, and
     * onTrackingStarted comes from showOnTheWay.
     */
    interface OrderStatusListener {
      /**
       * Sent instead of showing the built-in confirm dialog when CancelReasonsRepository reports
       * it is enabled, so the host runs the whole cancel flow.
       */
      fun onCancelRequested(cancelState: CancelState)
       /**
        * Sent after the user confirms the built-in cancel dialog, once the status views have been
        * reset.
        */
       fun onCancelStateSelected(cancelStateToSet: CancelState)
       /**
        * Called from the cancelled-warning dialog's OK button, always with false in this class.
        */
       fun onCancelWarningShown(orderCanceled: Boolean)
      fun onClientComing()
      fun onAccelerate()
      fun onChat()
       fun onDriverCall()
      /**
       * Sent at most once per tracking run, guarded by startNotified.
       */
      fun onTrackingStarted()
    }

    /**
     * Height of the status text measured at its first global layout. It stays 0 until that layout
     * happens and is not updated later, because the listener removes itself.
     */
    var orderStatusHeight = 0
        private set

    @BindView(R.id.root)
    lateinit var root: ConstraintLayout

    @BindView(R.id.order_status)
    lateinit var statusView: TextView

    @BindView(R.id.crew_progress_bar)
    lateinit var progressBar: ProgressBar

    @BindView(R.id.crew_flap)
    lateinit var flapView: View

    @BindView(R.id.cancel_button)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.driver_call_button)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.acceleration_button)
    lateinit var accelerationButton: ConstraintLayout

    @BindView(R.id.chat_button)
    lateinit var chatButton: ConstraintLayout

    @BindView(R.id.client_is_coming_button)
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.order_status_msg_count)
    lateinit var msgCount: TextView

    /**
     * Left and right guidelines of the button row. updateGuidelines moves them by percent
     * according to how many buttons are visible.
     */
    @BindView(R.id.order_start_pos)
    lateinit var guidelineStart: Guideline

    @BindView(R.id.order_end_pos)
    lateinit var guidelineEnd: Guideline

    @BindView(R.id.order_start_pos_top_part_sep)
    lateinit var topDivider: View

    @BindView(R.id.order_top_bottom_sep)
    lateinit var bottomDivider: View

    /**
     * Completion icon that only showSearchingCrew makes visible. Setup and the assigned and moving
     * paths hide it.
     */
    @BindView(R.id.crew_available)
    lateinit var crewAvailable: ImageView

    @BindView(R.id.tabs_large_sep)
    lateinit var largeDivider: View

    /**
     * When true, the show* methods leave the status text (and, in showCheckingAvailability, the
     * progress bar) hidden instead of making them visible. The host sets it through
     * setStatusViewCollapsed.
     */
    private var statusViewCollapsed = false
    /**
     * Makes showOnTheWay notify onTrackingStarted only once. It is cleared by showCrewUnavailable
     * and resetToAccepted.
     */
    private var startNotified = false

    private var listener: OrderStatusListener? = null

    init {
        setupViews()
    }

    /**
     * Inflation must happen before ButterKnife.bind, because binding looks up the inflated child
     * ids. Every setup call that follows uses the bound fields, so it must come after the bind.
     */
    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)

        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        hideCrewAvailable()
        observeStatusHeight()
        setupStatusMsgCount()
    }

    /**
     * Scales each padding side by 1.25 and truncates. For example, 16px becomes 20px and 10px
     * becomes 12px (12.5 truncated). It is applied once, at setup, to the cancel icon only;
     * calling it again would enlarge the padding again.
     */
    private fun enlargePadding(imageView: ImageView) {
        imageView.setPadding(
            (imageView.paddingLeft * 1.25).toInt(),
            (imageView.paddingTop * 1.25).toInt(),
            (imageView.paddingRight * 1.25).toInt(),
            (imageView.paddingBottom * 1.25).toInt()
        )
        imageView.requestLayout()
    }

    /**
     * Each action button is an included layout whose children share the ids order_button_image,
     * button_text and order_button_clickable_back, so lookups go through the parent. A child that
     * findViewById does not find makes the safe call skip that step.
     */
    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_acceleration))
        }

        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            val text = resources.getText(R.string.select_crew_status_view_client_acceleration).toString()
            setLimitedText(text)
        }

        // The accelerate callback, the tracker call and the separate analytics event all run only
        // when a listener is set and the flap is not covering the panel.
        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            listener?.let {
                if (flapView.visibility != View.VISIBLE) {
                    it.onAccelerate()
                    AnalyticsTracker.getInstance().trackAcceleration()
                    sendAccelerateEvent()
                }
            }
        }
    }

    /**
     * Animates any guideline move over 250 ms. The delayed transition must begin before the layout
     * params change so that ChangeBounds captures the old bounds. Params are reassigned only when
     * the percent differs. With two buttons visible the start goes to 0.12 and the end to 0.88;
     * otherwise they go to 0.07 and 0.93.
     */
    private fun updateGuidelines() {
        val transition = androidx.transition.ChangeBounds().apply {
            setDuration(250L)
        }

        TransitionManager.beginDelayedTransition(root, transition)

        val guidelineStartParams =
            guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val guidelineStartPercent = getStartGuidelinePercent()

        if (guidelineStartParams.guidePercent != guidelineStartPercent) {
            guidelineStartParams.guidePercent = guidelineStartPercent
            guidelineStart.layoutParams = guidelineStartParams
        }

        val guidelineEndParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val guidelineEndPercent = getEndGuidelinePercent()

        if (guidelineEndParams.guidePercent != guidelineEndPercent) {
            guidelineEndParams.guidePercent = guidelineEndPercent
            guidelineEnd.layoutParams = guidelineEndParams
        }
    }

    /**
     * This click only forwards to the listener. disableDriverCallButton can also silence it by
     * disabling this same clickable background.
     */
    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_phone))
        }

        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            val text = resources.getText(R.string.call_and_exit_dialog_call_btn).toString()
            setLimitedText(text)
        }

        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE)
                listener?.onDriverCall()
        }
    }

    private fun setupCancelButton() {
        cancelButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_order_cancel))
            enlargePadding(this)
        }

        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            val text = resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString()
            setLimitedText(text)
        }

        // The cancel state is computed when the button is tapped, not at setup, so it reflects the
        // current order and selected crew at that moment.
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE)
                requestCancel(getOrderInnerState())
        }
    }

    /**
     * The chat button uses its own clickable id instead of the shared order_button_clickable_back,
     * and its icon is set later through setChatButtonImage.
     */
    private fun setupChatButton() {
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            val text = resources.getText(R.string.order_status_chat_button_message).toString()
            setLimitedText(text)
        }

        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                listener?.onChat()
                sendChatOpenEvent()
            }
        }
    }

    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)?.apply {
            setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_client_is_coming))
        }

        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            val text = resources.getText(R.string.select_crew_status_view_client_is_coming).toString()
            setLimitedText(text)
        }

        // Here the tracker and the analytics event run even when no listener is set, unlike the
        // acceleration button, which checks for a listener first.
        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener {
            if (flapView.visibility != View.VISIBLE) {
                listener?.onClientComing()
                AnalyticsTracker.getInstance().trackClientComing()
                sendClientComingEvent()
            }
        }
    }

    /**
     * Only sets the tinted icon and removes it from layout. showSearchingCrew is the only place
     * that makes it visible.
     */
    private fun hideCrewAvailable() {
        crewAvailable.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.completion_icon))
        crewAvailable.visibility = View.GONE
    }

    /**
     * A one-shot listener: it removes itself on the first global layout, so later layouts never
     * overwrite orderStatusHeight.
     */
    private fun observeStatusHeight() {
        statusView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                statusView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                orderStatusHeight = statusView.measuredHeight
            }
        })
    }

    /**
     * The background is cast to GradientDrawable so its fill can be set to the accent colour. The
     * resource must therefore be a gradient (shape) drawable, or the cast throws.
     */
    private fun setupStatusMsgCount() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.requirements_count_background)
            as GradientDrawable
        drawable.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = drawable
        msgCount.postInvalidate()
    }

    /**
     * Exactly two visible buttons pull the row inward to 12%. Any other count, including zero or
     * three, uses 7%.
     */
    private fun getStartGuidelinePercent() =
        if (hasTwoVisibleButtons()) 0.12f else 0.07f

    /**
     * Only VISIBLE counts. INVISIBLE and GONE buttons both count as absent, so buttons hidden with
     * hideActionButtonsInvisible do not affect the guidelines.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var buttonsCount = 0

        if (cancelButton.visibility == View.VISIBLE) buttonsCount++
        if (driverCallButton.visibility == View.VISIBLE) buttonsCount++
        if (accelerationButton.visibility == View.VISIBLE) buttonsCount++
        if (chatButton.visibility == View.VISIBLE) buttonsCount++
        if (clientComingButton.visibility == View.VISIBLE) buttonsCount++

        return buttonsCount == 2
    }

    /**
     * Mirror of the start percent: 88% with exactly two visible buttons, otherwise 93%.
     */
    private fun getEndGuidelinePercent() =
        if (hasTwoVisibleButtons()) 0.88f else 0.93f

    /**
     * The order of the branches matters: a missing selected crew wins even when the order is
     * waiting_confirm. With no current order, the result is ORDER_CANCELED. Example: an order with
     * a selected crew in state waiting_confirm gives CHECKING_CREW_AVAILABILITY_CANCELED.
     */
    private fun getOrderInnerState(): CancelState {
        val order = OrderManager.getInstance().currentOrder
        val selectedCrew = OrderManager.getInstance().selectedCrew

        return when {
            order != null && selectedCrew == null -> CancelState.AUTO_SEARCH_CANCELED
            order != null && order.state == "waiting_confirm" -> CancelState.CHECKING_CREW_AVAILABILITY_CANCELED
            else -> CancelState.ORDER_CANCELED
        }
    }

    /**
     * The dialog's listener passes on the state that was captured at click time, not one
     * recomputed on confirmation.
     */
    private fun showCancelConfirmDialog(orderInnerState: CancelState) {
        CancelOrderDialog().apply {
            setListener { onCancelStateConfirmed(orderInnerState) }
            // The hosting context must be a DialogActivity, or the cast throws.
            val activity = this@OrderStatusView.context as DialogActivity
            show(activity.supportFragmentManager, null, activity)
        }
    }

    /**
     * The title comes from resources. The message falls back to the default warning text when
     * there is no current order or its client name is empty. The OK button reports false to the
     * listener.
     */
    private fun showCancelledWarning() {
        MessageDialog().apply {
            setTitle(this@OrderStatusView.context.getString(R.string.finish_order_cancelled_warning_title))
            val clientName =
                OrderManager.getInstance().currentOrder?.clientName ?: ""
            setMessage(if (TextUtils.isEmpty(clientName)) this@OrderStatusView.context.getString(R.string.finish_order_cancelled_warning_msg) else clientName)
            setButtonText(this@OrderStatusView.context.getString(R.string.app_ok))
            setOnButtonClick {
                this@OrderStatusView.listener?.onCancelWarningShown(false)
            }
            val activity = this@OrderStatusView.context as DialogActivity
            show(activity.supportFragmentManager, null, activity)
        }
    }

    /**
     * Each event is logged with an empty Bundle, so only the event name is recorded.
     */
    private fun sendAccelerateEvent() {
        AnalyticsTracker.getInstance().logEvent(ANALYTICS_ACCELERATE_CLICK_EVENT, Bundle())
    }

    private fun sendClientComingEvent() {
        AnalyticsTracker.getInstance().logEvent(ANALYTICS_CLIENT_COMING_EVENT, Bundle())
    }

    private fun sendChatOpenEvent() {
        AnalyticsTracker.getInstance().logEvent(ANALYTICS_CHAT_OPEN_EVENT, Bundle())
    }

    /**
     * Two cancel flows. When cancel reasons are enabled, the host handles everything through
     * onCancelRequested; otherwise this view asks for confirmation itself.
     */
    private fun requestCancel(cancelState: CancelState) {
        if (CancelReasonsRepository.getInstance().isEnabled) {
            listener?.onCancelRequested(cancelState)
        } else {
            showCancelConfirmDialog(cancelState)
        }
    }

    /**
     * Without a listener, confirming does nothing, not even the view reset. The reset runs before
     * the callback so the host already sees cleared status views.
     */
    private fun onCancelStateConfirmed(cancelStateToSet: CancelState) {
        listener?.let {
            resetStatusViews()
            it.onCancelStateSelected(cancelStateToSet)
        }
    }

    /**
     * GONE removes the buttons from layout so the row collapses. Only VISIBLE buttons change; an
     * INVISIBLE one stays INVISIBLE.
     */
    private fun hideActionButtons() {
        if (cancelButton.visibility == View.VISIBLE)
            cancelButton.visibility = View.GONE

        if (driverCallButton.visibility == View.VISIBLE)
            driverCallButton.visibility = View.GONE

        if (accelerationButton.visibility == View.VISIBLE)
            accelerationButton.visibility = View.GONE

        if (chatButton.visibility == View.VISIBLE)
            chatButton.visibility = View.GONE

        if (clientComingButton.visibility == View.VISIBLE)
            clientComingButton.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps each button's space, so the panel keeps its height while the buttons
     * disappear. Buttons already GONE stay GONE.
     */
    private fun hideActionButtonsInvisible() {
        if (cancelButton.visibility == View.VISIBLE)
            cancelButton.visibility = View.INVISIBLE

        if (driverCallButton.visibility == View.VISIBLE)
            driverCallButton.visibility = View.INVISIBLE

        if (accelerationButton.visibility == View.VISIBLE)
            accelerationButton.visibility = View.INVISIBLE

        if (chatButton.visibility == View.VISIBLE)
            chatButton.visibility = View.INVISIBLE

        if (clientComingButton.visibility == View.VISIBLE)
            clientComingButton.visibility = View.INVISIBLE
    }

    private fun applyLayoutAnimation() {
        ViewUtils.animateLayout(this)
    }

    /**
     * Skips when there is no current order or the id is not positive. The id is saved as its
     * decimal string; for example, 4521 becomes "4521".
     */
    private fun saveOrderIdToPrefs() {
        val order = OrderManager.getInstance().currentOrder ?: return
        val orderId = order.orderId
        if (orderId > 0) {
            OrderManager.getInstance().saveOrderId("" + orderId)
        }
    }

    /**
     * Clones the current constraints of root first so they carry over unchanged. It then pins the
     * top of tabs_large_sep to the top of the status text with zero margin and applies the set
     * back.
     */
    private fun setStatusTopSeparator() {
        ConstraintSet().apply {
            clone(root)

            connect(
                R.id.tabs_large_sep,
                ConstraintSet.TOP,
                R.id.order_status,
                ConstraintSet.TOP,
                0
            )

            applyTo(root)
        }

        root.requestLayout()
    }

    /**
     * Null when there is no current order or the order has no crew.
     */
    private fun getAssignedCrew(): Crew? {
        val order = OrderManager.getInstance().currentOrder ?: return null

        return order.crew
    }

    private fun getDriverPhone(): String? {
        val crew = getAssignedCrew() ?: return null
        return crew.phone
    }

    /**
     * True only for a positive order id that OrderManager reports as stored, checked in the same
     * decimal string form that saveOrderIdToPrefs uses.
     */
    private fun hasStoredOrder(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false

        val orderId = order.orderId

        return orderId > 0 && OrderManager.getInstance().isOrderStored("" + orderId)
    }

    /**
     * Any one of three conditions is enough: an active order, a non-empty driver phone on the
     * assigned crew, or a non-empty company token. All three are evaluated before they are
     * combined.
     */
    private fun canCallDriver(): Boolean {
        val hasActiveOrder = OrderManager.getInstance().hasActiveOrder()
        val orderHasDriverPhone = hasDriverPhone()

        val storedPhone = hasStoredPhone()

        return hasActiveOrder || orderHasDriverPhone || storedPhone
    }

    /**
     * Uses TextUtils.isEmpty, which treats null as empty, so a missing order, crew or phone all
     * give false.
     */
    fun hasDriverPhone(): Boolean {
        val driverPhone = getDriverPhone()

        return !TextUtils.isEmpty(driverPhone)
    }

    /**
     * Reports only whether the token of TaxiCompanyProvider is non-empty.
     */
    fun hasStoredPhone(): Boolean {
        return !TextUtils.isEmpty(TaxiCompanyProvider.getInstance().token)
    }

    /**
     * False when there is no current order; otherwise true only when the order state is one of
     * Order.getInProgressStatuses().
     */
    private fun isChatAllowed(): Boolean {
        val order = OrderManager.getInstance().currentOrder
        return order?.let { Order.getInProgressStatuses().contains(it.state) } ?: false
    }

    /**
     * Needs both chat availability in OrderManager and an in-progress order.
     */
    private fun isChatEnabled(): Boolean {
        return OrderManager.getInstance().isChatAvailable && isChatAllowed()
    }

    /**
     * Leaves the status text empty and the action buttons holding their space as INVISIBLE, with
     * the progress bar, bottom divider and crew-available icon removed from layout.
     */
    private fun resetStatusViews() {
        progressBar.visibility = View.GONE
        bottomDivider.visibility = View.GONE
        statusView.text = null
        crewAvailable.visibility = View.GONE

        hideActionButtonsInvisible()
    }

    fun setupLayout() {}

    /**
     * Returns without changes when OrderManager has no order state. The button shows when the crew
     * type has any requirements; the preorder flag plays no part here.
     */
    fun updateAccelerationVisibility() {
        val orderDetails = OrderManager.getInstance().orderState ?: return

        val orderCrewType = orderDetails.crewType

        val requirements = RequirementsManager.getInstance().requirementsFor(orderCrewType)

        accelerationButton.visibility =
            if (requirements.isNotEmpty()) View.VISIBLE else View.GONE

                updateGuidelines()
    }

    /**
     * The image changes only while chat is available and the order is in progress; otherwise the
     * call is ignored.
     */
    fun setChatButtonImage(imageDrawable: Drawable) {
        if (OrderManager.getInstance().isChatAvailable && isChatAllowed()) {
            chatButton.findViewById<ImageView>(R.id.chat_button_image)?.apply {
                setImageDrawable(imageDrawable)
            }
        }
    }

    /**
     * Saves the order id before hiding the buttons and showing the warning dialog, which needs a
     * DialogActivity context.
     */
    fun onOrderCancelled() {
        saveOrderIdToPrefs()
        hideActionButtonsInvisible()
        showCancelledWarning()

        AnalyticsTracker.getInstance().trackOrderCancelled()
    }

    fun clearStatus() {
        statusView.text = null
        hideActionButtonsInvisible()
    }

    /**
     * Returns the full resource message when there is no current order.
     */
    private fun getOrderCrewUnavailableMsg(): String {
        val order = OrderManager.getInstance().currentOrder
        var msg = context.getString(R.string.available_crews_status_unavailable_status)

        if (order == null) {
            return msg
        }

        // The awaiting-crew check takes the id as a decimal string.
        val orderId = order.orderId.toString()
        val orderManager = OrderManager.getInstance()

        // Only the first line of the message is shown for such orders
        if (orderManager.isOrderAwaitingCrew(orderId) && msg.indexOf("\n") != -1) {
            // Keeps everything before the first line break. For example, "Line one\nLine two"
            // becomes "Line one".
            msg = msg.substring(0, msg.indexOf("\n"))
        }

        return msg
    }

    /**
     * The fade must begin before any visibility change so the transition captures the starting
     * state. For a preorder, the text is set only when both preorder time and price info exist;
     * otherwise the previous text stays.
     */
    fun showOrderAccepted(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        OrderManager.getInstance().currentOrder?.let { order ->
            when {
                order.isPreorder -> {
                    val preOrderTime = order.preorderTime
                    val priceInfo = order.priceInfo

                    if (preOrderTime != null && priceInfo != null) {
                        val pickupTime = DateUtils.getPreOrderFormattedDateString(order, true)
                        statusView.text = String.format(
                            resources.getString(R.string.pre_order_accepted_message, pickupTime)
                        )
                    }
                }

                else -> {
                    statusView.text = resources.getString(R.string.order_accepted_mess)
                }
            }
        }

        if (progressBar.visibility != View.GONE)
            progressBar.visibility = View.GONE

        // Cancel always ends up visible. Driver call and acceleration are re-evaluated only when
        // they are not already visible, so a visible one stays.
        when {
            cancelButton.visibility != View.VISIBLE -> {
                cancelButton.visibility = View.VISIBLE
            }
        }

        when {
            driverCallButton.visibility != View.VISIBLE -> {
                val showDriverCallButton = canCallDriver()
                driverCallButton.visibility = if (showDriverCallButton) View.VISIBLE else View.GONE
            }
        }

        when {
            accelerationButton.visibility != View.VISIBLE -> {
                val showAccelerationButton = canAccelerate()
                accelerationButton.visibility = if (showAccelerationButton) View.VISIBLE
                                                else View.GONE
            }
        }

        when {
            chatButton.visibility != View.GONE -> {
                chatButton.visibility = View.GONE
            }
        }

        // The top divider turns INVISIBLE rather than GONE, so its space is kept.
        if (topDivider.visibility == View.VISIBLE)
            topDivider.visibility = View.INVISIBLE

        when {
            clientComingButton.visibility != View.GONE -> {
                clientComingButton.visibility = View.GONE
            }
        }

        // Runs last because hasTwoVisibleButtons reads the final button visibility.
        updateGuidelines()
    }

    /**
     * Without a current order, the preorder flag and the default crew type come from the draft and
     * CrewManager. An order without a crew type also falls back to the default crew type. Preorders
     * never allow acceleration.
     */
    private fun canAccelerate(): Boolean {
        val order = OrderManager.getInstance().currentOrder
        val orderDraft = OrderManager.getInstance().orderDraft
        val isPreOrder = order?.isPreorder ?: orderDraft.isPreorder

        val orderCrewType =
            if (order != null && order.crewTypeId > 0)
                CrewManager.getInstance().getCrewType(order.crewTypeId)
            else
                CrewManager.getInstance().defaultCrewType

        val requirements = RequirementsManager.getInstance().requirementsFor(orderCrewType)

        // Example: a crew type with two requirements on a non-preorder gives true; the same crew
        // type on a preorder gives false.
        return !requirements.isNullOrEmpty() && !isPreOrder
    }

    /**
     * Driver call is always re-evaluated here. Chat is re-evaluated only when it is not already
     * visible, so a visible chat button stays. Acceleration is always removed.
     */
    fun showCrewAssigned(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        OrderManager.getInstance().let { orderManager ->
            if (crewAvailable.visibility != View.GONE)
                crewAvailable.visibility = View.GONE

            orderManager.currentOrder?.let { order ->
                if (order.crew != null) {
                    val elapsedTimeMessage = if (!order.isArrivalSoon)
                        resources.getString(R.string.available_crews_status_elapsed_time)
                    else ""

                    if (statusView.visibility != View.VISIBLE && !statusViewCollapsed)
                        statusView.visibility = View.VISIBLE

                    // Two parts joined by a space. When isArrivalSoon is true the first part is
                    // empty; for example, an arrivalTimeText of "5 min" gives " 5 min".
                    statusView.text = String.format(
                        "%1\$s %2\$s", elapsedTimeMessage, order.arrivalTimeText
                    )
                }
            }

            when {
                cancelButton.visibility != View.VISIBLE -> {
                    cancelButton.visibility = View.VISIBLE
                }
            }

            val showDriverCallButton = canCallDriver()
            driverCallButton.visibility = if (showDriverCallButton) View.VISIBLE else View.GONE

            when {
                chatButton.visibility != View.VISIBLE -> {
                    val showChatButton =
                        orderManager.isChatAvailable && isChatAllowed()
                    chatButton.visibility = if (showChatButton) View.VISIBLE else View.GONE
                }
            }

            when {
                accelerationButton.visibility == View.VISIBLE -> {
                    accelerationButton.visibility = View.GONE
                }
            }

            if (topDivider.visibility != View.VISIBLE)
                topDivider.visibility = View.VISIBLE

            if (bottomDivider.visibility != View.VISIBLE)
                bottomDivider.visibility = View.VISIBLE

            if (progressBar.visibility == View.VISIBLE)
                progressBar.visibility = View.GONE
        }

        // The layout animation starts before updateGuidelines, which then starts its own
        // ChangeBounds transition for the guideline move.
        applyLayoutAnimation()
        updateGuidelines()
    }

    /**
     * Makes the same calls as resetOrderState. The second hideActionButtonsInvisible, inside
     * resetStatusViews, finds nothing left to change.
     */
    fun resetOrderViews() {
        statusView.text = null
        saveOrderIdToPrefs()
        hideActionButtonsInvisible()
        resetStatusViews()

    }

    /**
     * Unlike resetOrderViews, it leaves the status text, progress bar and dividers as they are.
     */
    fun onOrderDeleted() {
        saveOrderIdToPrefs()
        hideActionButtonsInvisible()
    }

    fun clearStatusAndActions() {
        statusView.text = null
        hideActionButtonsInvisible()
    }

    /**
     * Unconditional, so it also shows the bar while statusViewCollapsed is true.
     */
    fun setProgressVisible(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Client coming: when the button is not visible, it appears only if no order is stored; when
     * it is visible, it is removed once the order is stored. After an order id is stored it cannot
     * reappear here. Cancel follows isCancelAvailable, and chat is only ever added, never removed.
     */
    fun showCrewArrived(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        OrderManager.getInstance().let { orderManager ->
            when {
                clientComingButton.visibility != View.VISIBLE -> {
                    if (!hasStoredOrder())
                        clientComingButton.visibility = View.VISIBLE
                }

                hasStoredOrder() -> {
                    clientComingButton.visibility = View.GONE
                }
            }

            when {
                accelerationButton.visibility == View.VISIBLE -> {
                    accelerationButton.visibility = View.GONE
                }
            }

            statusView.text = resources.getText(R.string.available_crews_status_crew_arrived_to_departure_address)

            if (statusView.visibility != View.VISIBLE && !statusViewCollapsed)
                statusView.visibility = View.VISIBLE

            cancelButton.visibility = if (orderManager.isCancelAvailable) View.VISIBLE else View.GONE

            val showDriverCallButton = canCallDriver()
            driverCallButton.visibility = if (showDriverCallButton) View.VISIBLE else View.GONE

            if (chatButton.visibility != View.VISIBLE && isChatEnabled())
                chatButton.visibility = View.VISIBLE

            if (topDivider.visibility != View.VISIBLE)
                topDivider.visibility = View.VISIBLE

            if (progressBar.visibility == View.VISIBLE)
                progressBar.visibility = View.GONE

            if (bottomDivider.visibility != View.VISIBLE)
                bottomDivider.visibility = View.VISIBLE
        }

        updateGuidelines()
    }

    /**
     * The status text changes only when the current order has a crew. Cancel is removed at this
     * stage, while driver call is re-evaluated from canCallDriver.
     */
    fun showMovingToSource() {
        OrderManager.getInstance()?.let { orderManager ->
            if(crewAvailable.visibility != View.GONE)
                crewAvailable.visibility = View.GONE

            orderManager.currentOrder?.let { order ->
                if (order.crew != null) {
                    if (statusView.visibility != View.VISIBLE && !statusViewCollapsed)
                        statusView.visibility = View.VISIBLE

                    statusView.text = resources.getString(R.string.on_order_status_moving_to_source_address)
                }
            }

            if(cancelButton.visibility == View.VISIBLE)
                cancelButton.visibility = View.GONE

            driverCallButton.visibility = if(canCallDriver()) View.VISIBLE else View.GONE

            if (chatButton.visibility != View.VISIBLE) {
                val showChatButton = orderManager.isChatAvailable
                        && isChatAllowed()
                chatButton.visibility = if (showChatButton) View.VISIBLE else View.GONE
            }

            if(accelerationButton.visibility == View.VISIBLE)
                accelerationButton.visibility = View.GONE

            if(topDivider.visibility != View.VISIBLE)
                topDivider.visibility = View.VISIBLE

            if(bottomDivider.visibility != View.VISIBLE)
                bottomDivider.visibility = View.VISIBLE

            if (progressBar.visibility == View.VISIBLE)
                progressBar.visibility = View.GONE
        }

        applyLayoutAnimation()
        updateGuidelines()
    }

    /**
     * Always animates, unlike the show* methods that take an animated flag, and calls
     * translateView before the fade begins. The buttons become INVISIBLE, so hasTwoVisibleButtons
     * is false and the guidelines go to 7% and 93%.
     */
    fun showSearchingCrew() {
        translateView()

        androidx.transition.Fade().let { t ->
            TransitionManager.beginDelayedTransition(root, t)
        }

        if (progressBar.visibility != View.GONE)
            progressBar.visibility = View.GONE

        hideActionButtonsInvisible()
        statusView.text = null

        if (crewAvailable.visibility != View.VISIBLE)
            crewAvailable.visibility = View.VISIBLE

        if(bottomDivider.visibility == View.VISIBLE)
            bottomDivider.visibility = View.GONE

        updateGuidelines()
    }

    /**
     * The progress bar stays hidden while the status is collapsed. Only cancel remains visible and
     * the other buttons are GONE, so with one visible button the guidelines use 7% and 93%.
     */
    fun showCheckingAvailability(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        if (progressBar.visibility != View.VISIBLE && !statusViewCollapsed)
            progressBar.visibility = View.VISIBLE

        statusView.text = resources.getText(R.string.available_crews_status_checking_availability)

        if(chatButton.visibility == View.VISIBLE)
            chatButton.visibility = View.GONE

        if(clientComingButton.visibility == View.VISIBLE)
            clientComingButton.visibility = View.GONE

        if(accelerationButton.visibility == View.VISIBLE)
            accelerationButton.visibility = View.GONE

        if(driverCallButton.visibility == View.VISIBLE)
            driverCallButton.visibility = View.GONE

        if (cancelButton.visibility != View.VISIBLE)
            cancelButton.visibility = View.VISIBLE

        updateGuidelines()
    }

    /**
     * This fade lasts 500 ms. Tracking start is reported only when a listener is set; with no
     * listener, startNotified stays false, so a later call can still report it.
     */
    fun showOnTheWay(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                t.apply {
                    setDuration(500L)
                }

                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        listener?.let { l ->
            if (!startNotified) {
                startNotified = true
                l.onTrackingStarted()
            }
        }

        // The flap appears together with the status text only when the text was hidden and not
        // collapsed. A visible flap then blocks every button click.
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed) {
            statusView.visibility = View.VISIBLE
            flapView.visibility = View.VISIBLE
        }

        // Two layouts. When neither a driver call nor chat is possible, every button goes GONE,
        // the status text gets vertical padding, the large separator is pinned to the status top,
        // and the guidelines are not updated. Otherwise, chat and driver call are re-evaluated and
        // the guidelines are updated.
        if (!canCallDriver() && !isChatEnabled()) {
            statusView.text = resources.getText(R.string.available_crews_status_on_the_way)

            statusView.setPadding(
                0, context.resources.getDimension(R.dimen.order_status_padding).toInt(), 0,
                context.resources.getDimension(R.dimen.order_status_padding).toInt()
            )

            if(accelerationButton.visibility == View.VISIBLE)
                accelerationButton.visibility = View.GONE

            if(clientComingButton.visibility == View.VISIBLE)
                clientComingButton.visibility = View.GONE

            if(chatButton.visibility == View.VISIBLE)
                chatButton.visibility = View.GONE

            if(driverCallButton.visibility == View.VISIBLE)
                driverCallButton.visibility = View.GONE

            if (topDivider.visibility != View.VISIBLE)
                topDivider.visibility = View.VISIBLE

            // Alpha is restored to 1 only while the flap is not visible.
            if (topDivider.alpha != 1.0f && flapView.visibility != View.VISIBLE)
                topDivider.alpha = 1.0f

            if (progressBar.visibility == View.VISIBLE)
                progressBar.visibility = View.GONE

            hideActionButtons()
            setStatusTopSeparator()

        } else {
            statusView.text = resources.getText(R.string.available_crews_status_on_the_way)

            if(cancelButton.visibility == View.VISIBLE)
                cancelButton.visibility = View.GONE

            if(accelerationButton.visibility == View.VISIBLE)
                accelerationButton.visibility = View.GONE

            if(clientComingButton.visibility == View.VISIBLE)
                clientComingButton.visibility = View.GONE

            chatButton.visibility = if (isChatEnabled()) View.VISIBLE else View.GONE

            driverCallButton.visibility = if (canCallDriver()) View.VISIBLE else View.GONE

            if (progressBar.visibility == View.VISIBLE)
                progressBar.visibility = View.GONE

            updateGuidelines()
        }
    }

    /**
     * Every button goes GONE, and the top divider turns INVISIBLE only when CrewCache has no
     * crews. Clearing startNotified lets the next showOnTheWay report tracking again.
     */
    fun showCrewUnavailable(animated: Boolean) {
        if (animated) {
            androidx.transition.Fade().let { t ->
                TransitionManager.beginDelayedTransition(root, t)
            }
        }

        statusView.text = getOrderCrewUnavailableMsg()

        hideActionButtons()

        if(progressBar.visibility != View.GONE)
            progressBar.visibility = View.GONE

        if(!CrewCache.getInstance().hasCrews() && topDivider.visibility == View.VISIBLE) {
            topDivider.visibility = View.INVISIBLE
        }

        this.startNotified = false
    }

    /**
     * Never animated. Driver call is only added here, never removed, and cancel always ends up
     * visible.
     */
    fun showInQueue() {
        if (statusView.visibility != View.VISIBLE && !statusViewCollapsed)
            statusView.visibility = View.VISIBLE

        statusView.text = resources.getText(R.string.order_in_queue)

        if (cancelButton.visibility != View.VISIBLE)
            cancelButton.visibility = View.VISIBLE

        if(accelerationButton.visibility == View.VISIBLE)
            accelerationButton.visibility = View.GONE

        if(driverCallButton.visibility != View.VISIBLE && canCallDriver())
            driverCallButton.visibility = View.VISIBLE

        if(chatButton.visibility == View.VISIBLE)
            chatButton.visibility = View.GONE

        if(clientComingButton.visibility == View.VISIBLE)
            clientComingButton.visibility = View.GONE

        updateGuidelines()
    }

    fun isOrderActive(): Boolean {
        return OrderManager.getInstance().hasActiveOrder()
    }

    /**
     * Clears the top divider and the tracking flag before delegating, so a later showOnTheWay
     * notifies the listener again.
     */
    fun resetToAccepted(animated: Boolean) {
        topDivider.visibility = View.INVISIBLE
        this.startNotified = false

        showOrderAccepted(animated)
    }

    fun resetOrderState() {
        statusView.text = null
        saveOrderIdToPrefs()
        hideActionButtonsInvisible()
        resetStatusViews()
    }

    /**
     * Disables the clickable background and dims the icon to half alpha; the button stays in
     * place. enableDriverCallButton reverses both.
     */
    fun disableDriverCallButton() {
        val clickableView = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        clickableView?.isEnabled = false
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.alpha = 0.5f
    }

    fun setListener(listener: OrderStatusListener) {
        this.listener = listener
    }

    /**
     * Only records the flag; the views follow it on the next show* call.
     */
    fun setStatusViewCollapsed(collapsed: Boolean) {
        statusViewCollapsed = collapsed
    }

    /**
     * Uses the same positive-id guard as saveOrderIdToPrefs but passes the id string to
     * cacheOrderId.
     */
    fun cacheOrderId() {
        OrderManager.getInstance().currentOrder?.let { order ->
            val orderId = order.orderId

            if (orderId > 0) {
                OrderManager.getInstance().cacheOrderId(orderId.toString())
            }
        }
    }

    fun enableDriverCallButton() {
        val clickableView = driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
        clickableView?.isEnabled = true
        val imageView = driverCallButton.findViewById<ImageView>(R.id.order_button_image)
        imageView?.alpha = 1f
    }

    /**
     * Starts a default delayed transition, then removes the button and recomputes the guidelines
     * so the row closes the gap.
     */
    fun hideClientComing() {
        TransitionManager.beginDelayedTransition(root)

        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE

        updateGuidelines()
    }

    /**
     * Each view changes only when it differs from its target. While the flap is visible, every
     * button click is ignored.
     */
    fun showFlap() {
        when {
            flapView.visibility != View.VISIBLE ->
                flapView.visibility = View.VISIBLE
        }

        when {
            largeDivider.visibility != View.VISIBLE ->
                largeDivider.visibility = View.VISIBLE
        }

        when {
            bottomDivider.visibility != View.INVISIBLE ->
                bottomDivider.visibility = View.INVISIBLE
        }
    }

    /**
     * Reverses showFlap: flap GONE, large divider INVISIBLE, bottom divider VISIBLE, which lets
     * button clicks through again.
     */
    fun hideFlap() {
        when {
            flapView.visibility != View.GONE ->
                flapView.visibility = View.GONE
        }

        when {
            largeDivider.visibility != View.INVISIBLE ->
                largeDivider.visibility = View.INVISIBLE
        }

        when {
            bottomDivider.visibility != View.VISIBLE ->
                bottomDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Buttons go GONE here, not INVISIBLE, so the row collapses, and no guideline update follows.
     */
    fun resetAndHideProgress() {
        hideActionButtons()

        when {
            progressBar.visibility != View.GONE ->
                progressBar.visibility = View.GONE
        }

        statusView.text = null
    }

    /**
     * Called only from showSearchingCrew, before its fade transition begins.
     */
    private fun translateView() {
        ViewUtils.translateY(this, -10)
    }

    /**
     * Event names that the send*Event helpers pass to AnalyticsTracker.logEvent.
     */
    companion object {
        private const val ANALYTICS_CHAT_OPEN_EVENT = "on_chat_open"
        private const val ANALYTICS_CLIENT_COMING_EVENT = "on_client_coming"
        private const val ANALYTICS_ACCELERATE_CLICK_EVENT = "on_accelerate_click"
    }
}
