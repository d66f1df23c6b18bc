/*
 * Shows the client's bonus balance and lets them switch bonus payment on or off, then pick either
 * the largest allowed bonus or a typed amount. The constructors inflate and bind the child views,
 * and refreshView then calls bindBonusState, which reads the ClientInfoProvider and PaymentManager
 * singletons to set up the switch, the two radio items, the input and the hints. Switch, radio,
 * text-watcher and Done-key events all end in setBonusCurrent. It writes the amount to
 * PaymentManager as the bonus value for a new order, or as the order bonus value for a created
 * order, depending on displayMode. Call setDisplayMode before refreshView, since almost every
 * branch checks it. On detach the rounded amount is stored once more.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class MenuBonusView extends BaseViewSwapLayout {

    /**
     * Read once when the class loads. It widens the digits accepted by the key listener, and it is
     * swapped for the '.' that Double.parseDouble needs (and back again) in the text watcher.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * With matches(), the whole text must end in a second dot after one that is already followed
     * by characters; group 1 keeps everything before that trailing dot, so "12.5." becomes "12.5".
     */
    private static final Pattern extraDotPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made only of two or more zeros, such as "00" or "000", which onTextChanged
     * collapses to "0".
     */
    private static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");

    private ConstraintLayout rootView;

    private ImageView iconView;
    private TextView titleView;
    private TextView countView;
    private SwitchCompat bonusSwitch;
    private EditText valueInput;
    private TextView stepHint;
    private TextView maxHint;
    private TextView minLimitMessage;
    private TextView minLimitValue;

    private CustomRadioButtonItemView maxUsageItem;
    private CustomRadioButtonItemView customUsageItem;

    /**
     * Decides whether reads and writes go to PaymentManager's bonus value (new order) or its order
     * bonus value (created order).
     */
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Created once. It is removed and re-added around programmatic setText calls so that the
     * view's own rewrites are not validated again by afterTextChanged.
     */
    private TextWatcher valueWatcher;
    /**
     * Starts true and is set false after the first logged input change; nothing shown sets it
     * back, so each instance logs that event at most once.
     */
    private boolean inputNotified = true;
    private io.reactivex.disposables.Disposable subscription;

    private BonusListener bonusListener;

    /**
     * Both constructors run initView, so the child views are bound before any other method touches
     * them.
     */
    public MenuBonusView(Context context) {
        super(context);
        initView();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Turns off long-press on the field and limits keys to digits plus the locale separator. Done
     * is routed to onEditorAction. The field stays hidden until custom usage is chosen.
     */
    private void configureValueInput() {
        valueInput.setLongClickable(false);
        valueInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + MenuBonusView.decimalSeparator));
        valueInput.setOnEditorActionListener(getKeActionListener());
        valueInput.setVisibility(GONE);
    }

    /**
     * The null guard keeps a single watcher instance, which every removeTextChangedListener and
     * addTextChangedListener call must refer to.
     */
    private void initValueWatcher() {
        if (valueWatcher == null) {
            valueWatcher = getCurrentValueTextWatcher();
        }
    }

    /**
     * LayoutInflater.inflate with attachToRoot true returns this view, so looking rootView up on
     * this and the rest on container searches the same tree. rootView must be the ConstraintLayout
     * that the ConstraintSet edits target.
     */
    private void bindViews(View container) {
        rootView = findViewById(R.id.bonus_root_view);
        iconView = container.findViewById(R.id.bonus_icon);
        titleView = container.findViewById(R.id.bonus_title);
        countView = container.findViewById(R.id.bonus_count);
        bonusSwitch = container.findViewById(R.id.bonus_switch);
        valueInput = container.findViewById(R.id.bonus_selected_value);
        stepHint = container.findViewById(R.id.bonus_step_hint);
        maxHint = container.findViewById(R.id.bonus_max_hint);
        minLimitMessage = container.findViewById(R.id.bonus_min_limit_msg);
        minLimitValue = container.findViewById(R.id.bonus_min_limit_value);
        maxUsageItem = container.findViewById(R.id.bonus_view_max_usage);
        customUsageItem = container.findViewById(R.id.bonus_view_custom_usage);
        configureValueInput();
    }

    /**
     * Requires both client info and its bonus-availability flag; this choice decides whether
     * bindBonusState builds the controls or only the min-limit hints.
     */
    private boolean hasBonusSettings() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isBonusAvailable();
    }

    /**
     * On Done, the watcher is detached so that reformatting the text does not re-run validation.
     * The step-rounded amount is then written back in money format and stored, and the keyboard
     * and focus are dropped. Returning true consumes Done; any other action returns false so
     * default handling goes on.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            valueInput.removeTextChangedListener(valueWatcher);
            double bonusValue = getRoundedBonusValue();
            String formatString = PaymentManager.getInstance().getMoneyFormat();
            valueInput.setText(String.format(formatString, bonusValue));
            setBonusCurrent(bonusValue);
            hideSoftKeyboard(valueInput);
            valueInput.clearFocus();
            valueInput.addTextChangedListener(valueWatcher);
            return true;
        }
        return false;
    }

    /**
     * Writes the new switch state into the payment options first. Turning it off clears the input,
     * stores 0 and hides the controls. Turning it on stores the computed max, refreshes the input,
     * items and hints (only when bonus payment is enabled), logs the analytics event and selects
     * max usage. The controls' enabled state follows the switch only when bonus payment is
     * enabled.
     */
    private void onBonusSwitched(CompoundButton buttonView, boolean isChecked) {
        PaymentManager.getInstance().getPaymentOptions().setBonusUsed(isChecked);
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (!isChecked) {
            if (paymentOptions != null) {
                valueInput.setText(null);
                setBonusCurrent(0);
                paymentOptions.setBonusUsed(false);
            }
            hideBonusViews();
        } else {
            setBonusCurrent(getComputedBonusMaxValue());
            if (isBonusEnabled()) {
                applyMaxUsage();
                updateItemVisibility();
                updateHints();
            }
            sendBonusCheckedEvent();
            selectMaxUsage();
        }
        if (isBonusEnabled()) {
            valueInput.setEnabled(isChecked);
            maxUsageItem.setEnabled(isChecked);
            customUsageItem.setEnabled(isChecked);
        }
    }

    private void hideValueKeyboard() {
        hideSoftKeyboard(valueInput);
    }

    /**
     * Lets the title toggle the switch, but only while the switch is visible and enabled.
     * setChecked fires the switch's change listener, so the toggle goes through onBonusSwitched.
     */
    private void onTitleClicked(View v) {
        if (bonusSwitch.getVisibility() == VISIBLE && bonusSwitch.isEnabled()) {
            bonusSwitch.setChecked(!bonusSwitch.isChecked());
        }
    }

    private void notifyInputChanged() {
        if (inputNotified) {
            inputNotified = false;
            AnalyticsTracker.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void sendBonusCheckedEvent() {
        AnalyticsTracker.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * For an authorised client with bonus payment enabled, shows the balance and fills the input
     * with the computed max; otherwise it clears both and stores 0. While the watcher is attached,
     * the setText here also passes through afterTextChanged, which parses the text and stores it
     * again.
     */
    private void applyMaxUsage() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (ClientInfoProvider.getInstance().isAuthorized() && isBonusEnabled()) {
            updateTotalCountText();
            countView.setVisibility(VISIBLE);
            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                valueInput.setText(formatValue(getComputedBonusMaxValue()));
            }
        } else {
            countView.setText(null);
            countView.setVisibility(View.INVISIBLE);
            valueInput.setText(null);
            if (paymentOptions != null) {
                setBonusCurrent(0);
            }
        }
    }

    /**
     * The two radio items are kept mutually exclusive by hand. For a new order the input is filled
     * with the computed max and the listener is told. For a created order, a stored order bonus
     * above -1 is shown, and anything else falls back to the computed max. A created order also
     * clears both order max-usage flags, so the typed amount applies instead.
     */
    private void selectCustomUsage() {
        customUsageItem.setChecked(true);
        maxUsageItem.setChecked(false);
        maxUsageItem.updateView();
        customUsageItem.updateView();
        valueInput.setVisibility(isBonusEnabled() ? VISIBLE : GONE);
        valueInput.setEnabled(true);

        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            valueInput.setText(formatValue(getComputedBonusMaxValue()));
            if (bonusListener != null) {
                bonusListener.onBonusChanged();
            }
        } else {
            double bonusValue = PaymentManager.getInstance().getOrderBonusValue();
            if (bonusValue > -1) {
                valueInput.setText(formatValue(bonusValue));
            } else {
                valueInput.setText(formatValue(getComputedBonusMaxValue()));
            }
        }
        valueInput.requestFocus();
        showSoftKeyboard();
        // Runs after the text is set, so the flags are cleared only for created orders and new
        // orders leave PaymentManager's max flags untouched here.
        if (displayMode == DisplayMode.CREATED_ORDER) {
            PaymentManager.getInstance().setOrderBonusMaxUsage(false);
            PaymentManager.getInstance().setOrderBonusMaxApplied(false);
        }
    }

    /**
     * Acts only for an authorised client. When bonus is in use, the stored current amount is
     * rounded to two places with NumberUtils.round and shown; otherwise the input is cleared.
     */
    private void refreshBonusValue() {
        if (ClientInfoProvider.getInstance().isAuthorized()) {
            if (PaymentManager.getInstance().getPaymentOptions().isBonusUsed()) {
                if (PaymentManager.getInstance().getPaymentOptions() != null) {
                    double value = NumberUtils.round(this.getCurrentBonusValue(), 2);
                    valueInput.setText(formatValue(value));
                }
            } else {
                valueInput.setText(null);
            }
        }
    }

    /**
     * Builds both hints only when client info exists and bonus payment is enabled. Each colour
     * span covers the first place where the formatted number appears in the full template text.
     * The step hint needs a positive step and its flag on; the max hint needs a positive max
     * payment and its flag on. In any other case both hints are cleared and hidden.
     */
    private void updateHints() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null && isBonusEnabled()) {
            String fullHint;
            double bonusStep = clientInfo.getBonusSumRounding();
            String formattedStep = String.format(paymentManager.getMoneyFormat(), bonusStep);
            fullHint = String.format(getResources().getString(R.string.bonus_slider_step_hint), formattedStep);
            if (bonusStep > 0 && clientInfo.isBonusStepHintEnabled()) {
                int startIndex = fullHint.indexOf(formattedStep);
                int endIndex = startIndex + formattedStep.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHint.setText(StringUtils.getColoredText(fullHint, startIndex, endIndex, color));
                stepHint.setVisibility(VISIBLE);
            }

            double bonusMax = clientInfo.getBonusMaxPayment();
            if (bonusMax > 0 && clientInfo.isBonusMaxHintEnabled()) {
                String formattedMax = String.format(paymentManager.getMoneyFormat(), bonusMax);
                fullHint = String.format(getResources().getString(R.string.activity_balance_bonus_max), formattedMax);
                int startIndex = fullHint.indexOf(formattedMax);
                int endIndex = startIndex + formattedMax.length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHint.setText(StringUtils.getColoredText(fullHint, startIndex, endIndex, color));
                maxHint.setVisibility(VISIBLE);
                // Only the max hint's top constraint is rewritten here, placing it under the
                // input. updateMinLimitHints places it under the min-limit value instead, so
                // whichever of the two runs last sets its position.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);
            }
        } else {
            maxHint.setText(null);
            maxHint.setVisibility(GONE);
            stepHint.setText(null);
            stepHint.setVisibility(GONE);
        }
    }

    /**
     * Hides and disables the input and drops the keyboard. For a new order it sets the max flag
     * and stores 0 as the typed value before telling the listener. For a created order it stores
     * the computed max itself as the order bonus, together with both order max flags.
     */
    private void selectMaxUsage() {
        maxUsageItem.setChecked(true);
        customUsageItem.setChecked(false);
        customUsageItem.updateView();
        maxUsageItem.updateView();
        valueInput.setVisibility(GONE);
        valueInput.setEnabled(false);
        hideSoftKeyboard(valueInput);

        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setBonusMaxUsage(true);
            PaymentManager.getInstance().setBonusValue(0);
            if (bonusListener != null) {
                bonusListener.onBonusChanged();
            }
        } else {
            PaymentManager.getInstance().setBonusMaxUsage(true);
            PaymentManager.getInstance().setOrderBonusValue(getComputedBonusMaxValue());
            PaymentManager.getInstance().setOrderBonusMaxUsage(true);
            PaymentManager.getInstance().setOrderBonusMaxApplied(true);
        }
    }

    /**
     * Rebuilds the whole block from the singletons. The switch listener and the text watcher are
     * detached while the saved state is restored, so restoring does not run onBonusSwitched (with
     * its analytics and value writes) or re-validate the text; both are attached again afterwards.
     * Without bonus settings, the controls are hidden and the min-limit hints are shown instead.
     */
    private void bindBonusState() {
        Drawable iconTinted = GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(iconTinted);
        titleView.setText(R.string.main_menu_bonus_title);
        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (hasBonusSettings()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            // Bonus counts as on when the used flag is set or a bonus sum greater than zero is
            // already stored.
            boolean bonusEnabled = paymentOptions.isBonusUsed() || paymentOptions.getBonusSum() > 0;
            bonusSwitch.setVisibility(VISIBLE);
            bonusSwitch.setOnCheckedChangeListener(null);
            valueInput.removeTextChangedListener(valueWatcher);
            bonusSwitch.setChecked(bonusEnabled);

            titleView.setVisibility(VISIBLE);
            valueInput.setEnabled(bonusEnabled);
            maxUsageItem.setEnabled(bonusEnabled);
            customUsageItem.setEnabled(bonusEnabled);
            refreshBonusValue();

            if (bonusEnabled) {
                updateHints();
            }
            bonusSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener());
            valueInput.addTextChangedListener(valueWatcher);
            updateVisibilityForBonus();
            hideMinLimit();

            if (displayMode == DisplayMode.CREATED_ORDER) {
                // These are exact double comparisons. For example, an order limit of 300 with a
                // bonus sum of 300 picks max usage, while any small difference between the two
                // picks custom usage unless another condition holds.
                if (PaymentManager.getInstance().hasOrderBonus() && (PaymentManager.getInstance().isOrderBonusMaxUsage() || paymentOptions.getOrderBonusLimit() == paymentOptions.getBonusSum() || paymentOptions.getOrderBonusLimit() == getBonusMaxValue() || paymentOptions.getBonusSum() == getBonusMaxValue())) {
                    maxUsageItem.setChecked(true);
                    selectMaxUsage();
                } else {
                    customUsageItem.setChecked(true);
                    selectCustomUsage();
                }
            } else if (OrderManager.getInstance().isPreliminaryCostEnabled() && hasBonusSettings()) {
                if (bonusEnabled && paymentOptions.getBonusSum() == 0) {
                    maxUsageItem.setChecked(true);
                    customUsageItem.setChecked(false);
                    valueInput.setVisibility(View.GONE);
                } else if (bonusEnabled && paymentOptions.getBonusSum() != 0) {
                    customUsageItem.setChecked(true);
                    maxUsageItem.setChecked(false);
                }
            }
            if (bonusEnabled) {
                maxUsageItem.updateView();
                customUsageItem.updateView();
            }
        } else {
            titleView.setVisibility(GONE);
            bonusSwitch.setVisibility(GONE);
            customUsageItem.setVisibility(GONE);
            maxUsageItem.setVisibility(GONE);
            valueInput.setVisibility(GONE);
            maxHint.setVisibility(GONE);
            stepHint.setVisibility(GONE);
            updateMinLimitHints();
        }

        // Runs in both branches, so the balance can show even when bonus settings are unavailable,
        // as long as bonus payment is enabled.
        if (isBonusEnabled()) {
            updateTotalCountText();
            countView.setVisibility(VISIBLE);
        } else {
            countView.setText(null);
            countView.setVisibility(GONE);
        }
    }

    /**
     * When bonus payment is enabled but preliminary cost is off, this returns early and changes no
     * visibility. Otherwise the items and the step hint become visible, and the input becomes
     * visible only if custom usage is checked. When bonus payment is disabled, all of them are
     * hidden.
     */
    private void updateItemVisibility() {
        int visibility;
        if (isBonusEnabled()) {
            if (!OrderManager.getInstance().isPreliminaryCostEnabled()) return;
            visibility = VISIBLE;
            if (customUsageItem.isChecked()) {
                valueInput.setVisibility(visibility);
            }
        } else {
            visibility = GONE;
            valueInput.setVisibility(visibility);
        }
        maxUsageItem.setVisibility(visibility);
        customUsageItem.setVisibility(visibility);
        stepHint.setVisibility(visibility);
    }

    /**
     * Does nothing without client info. A zero limit or a balance of 0 or less shows the no-bonus
     * text. Otherwise the gap between balance and limit is shown either way: with limit 500, a
     * balance of 800 or of 200 both give 300. The balance-below-limit case also adds a hint with
     * 500 highlighted.
     */
    private void updateMinLimitHints() {
        String hintCount;
        String fullHint;
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null) {
            double minBonusLimit = clientInfo.getBonusMinLimit();
            double balance = clientInfo.getBonusBalance();
            if (minBonusLimit == 0 || balance <= 0) {
                minLimitValue.setText(R.string.no_bonus_str);
                minLimitValue.setVisibility(VISIBLE);
                minLimitValue.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
                minLimitMessage.setVisibility(INVISIBLE);
                minLimitMessage.setVisibility(INVISIBLE);
                maxHint.setVisibility(GONE);
            } else {
                minLimitMessage.setText(R.string.bonus_min_limit_msg);
                minLimitValue.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                if (balance > minBonusLimit) {
                    fullHint = String.format(paymentManager.getMoneyFormat(), balance - minBonusLimit);
                    hintCount = String.format(getResources().getString(R.string.bonus_min_limit_value), fullHint);
                    minLimitValue.setText(hintCount);
                } else {
                    fullHint = String.format(paymentManager.getMoneyFormat(), minBonusLimit - balance);
                    hintCount = String.format(getResources().getString(R.string.bonus_min_limit_value), fullHint);
                    minLimitValue.setText(hintCount);
                    String formattedBonusMinLimit = String.format(paymentManager.getMoneyFormat(), minBonusLimit);
                    String text = String.format(getResources().getString(R.string.bonus_left_msg), formattedBonusMinLimit);
                    int startIndex = text.indexOf(formattedBonusMinLimit);
                    int endIndex = startIndex + formattedBonusMinLimit.length();
                    int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                    maxHint.setText(StringUtils.getColoredText(text, startIndex, endIndex, color));
                    maxHint.setVisibility(VISIBLE);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(rootView);
                }
                minLimitMessage.setVisibility(VISIBLE);
                minLimitValue.setVisibility(VISIBLE);
                Drawable icon = GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
                iconView.setImageDrawable(icon);
                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
            }
        }
    }

    /**
     * Shows the bonus balance (0 without client info), rounded to two places and formatted with
     * the money format.
     */
    private void updateTotalCountText() {
        String format = PaymentManager.getInstance().getMoneyFormat();
        double count = NumberUtils.round(getBonusTotalCount(), 2);
        countView.setText(String.format(format, count));
    }

    /**
     * Hides all the selection controls when there is nothing to apply; otherwise visibility is
     * left to updateItemVisibility's rules.
     */
    private void updateVisibilityForBonus() {
        if (hasBonusToApply()) {
            updateItemVisibility();
        } else {
            hideBonusViews();
        }
    }

    /**
     * A new order counts only the used flag. A created order also counts a stored bonus sum above
     * zero. Missing payment options count as nothing to apply.
     */
    private boolean hasBonusToApply() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) return false;

        return displayMode == DisplayMode.UNCREATED_ORDER
                ? paymentOptions.isBonusUsed()
                : (paymentOptions.isBonusUsed() || paymentOptions.getBonusSum() > 0);
    }

    /**
     * The smaller of the balance and the payment limit: a balance of 800 with a limit of 500 gives
     * 500. Returns 0 without client info.
     */
    private double getBonusMaxValue() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) return 0;
        return Math.min(clientInfo.getBonusBalance(), clientInfo.getBonusPaymentLimit());
    }

    /**
     * The fallback step of 1 without client info makes getComputedBonusMaxValue drop only the
     * fractional part, for example 123.45 becomes 123.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) return 1;
        return clientInfo.getBonusSumRounding();
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        if (clientInfo == null) {
            return 0;
        }
        return clientInfo.getBonusBalance();
    }

    /**
     * For a new order, the smaller of the trip's preliminary cost and getBonusMaxValue, cut down
     * to a whole multiple of the step. For example, cost 430, max 500 and step 50 give 430 - 30 =
     * 400. Without preliminary cost the cost is 0, so the max is 0. A created order uses the
     * smaller of the order limit and the max, with no step cut.
     */
    private double getComputedBonusMaxValue() {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            double preCost = getPreCost();
            double minA = Math.min(preCost, getBonusMaxValue());
            double sumRounding = getBonusSumRounding();
            if (sumRounding > 0) {
                minA -= minA % sumRounding;
            }
            return minA;
        }
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return (paymentOptions != null) ? Math.min(paymentOptions.getOrderBonusLimit(), getBonusMaxValue()) : 0;
    }

    /**
     * afterTextChanged normalises the separator to '.' and collapses "..". With no decimals
     * allowed, a trailing dot is dropped; otherwise one character is cut when the fraction runs
     * past the allowed digits, so "12.345" with 2 digits becomes "12.34". The value is then
     * clamped to 0 to max and stored, and the watcher is detached during its own rewrites.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();

                if (!value.isEmpty()) {
                    double max = MenuBonusView.this.getComputedBonusMaxValue();
                    int maxDecimalDigits = PaymentManager.getInstance().getMoneyDecimalDigits();
                    valueInput.removeTextChangedListener(valueWatcher);

                    if (!MenuBonusView.decimalSeparator.equals(".")) {
                        value = value.replaceAll(MenuBonusView.decimalSeparator, ".");
                    }
                    boolean isDouble = value.contains(".");
                    try {
                        if (isDouble) {
                            if (value.contains("..")) {
                                value = value.replace("..", ".");
                            }
                            // With zero allowed decimal digits, a typed separator is removed at
                            // once, so "12." goes back to "12".
                            if (maxDecimalDigits == 0 && value.endsWith(".")) {
                                value = value.substring(0, value.length() - 1);
                            }
                            if (maxDecimalDigits > 0 && value.substring(value.indexOf(".") + 1).length() >= maxDecimalDigits + 1) {
                                value = value.substring(0, value.length() - 1);
                            }
                            Matcher matcher = extraDotPattern.matcher(value);
                            if (matcher.matches() && matcher.groupCount() == 1) {
                                value = matcher.group(1);
                            }
                            // For example, with max 400, typing 450.5 rewrites the field to the
                            // formatted 400 and stores 400. In-range values are stored and written
                            // back with the locale separator.
                            double val = NumberUtils.round(Double.parseDouble(value), 2);
                            if (val > max) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), max));
                                setBonusCurrent(max);
                            } else if (val < 0) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), 0.0));
                                setBonusCurrent(0);
                            } else {
                                setBonusCurrent(val);
                                if (!decimalSeparator.equals(".")) {
                                    valueInput.setText(value.replaceAll("\\.", MenuBonusView.decimalSeparator));
                                } else {
                                    valueInput.setText(value);
                                }
                            }
                        } else {
                            // Digit-only text goes through Integer.parseInt. Text too long for an
                            // int throws NumberFormatException and the field is cleared. In-range
                            // values are stored and the text is left as typed.
                            int val = Integer.parseInt(value);
                            if (val > max) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), max));
                                setBonusCurrent(max);
                            } else if (val < 0) {
                                valueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), 0.0));
                                setBonusCurrent(0);
                            } else {
                                setBonusCurrent(val);
                            }
                            valueInput.setSelection(valueInput.getText().length());
                        }
                    } catch (NumberFormatException exception) {
                        valueInput.setText("");
                    }
                    valueInput.addTextChangedListener(valueWatcher);
                    // The analytics event is sent only while the field has focus, so values filled
                    // in by code are not logged as user input.
                    if (valueInput.hasFocus()) {
                        notifyInputChanged();
                    }
                }
                // Moves the cursor to the end after every pass, including passes where the text
                // was rewritten.
                if ((valueInput.getText() != null) && valueInput.getText().length() > 0) {
                    valueInput.setSelection(valueInput.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Collapses a text of only zeros to a single "0", with the watcher detached so the
                // replacement itself is not validated.
                String value = s.toString();

                Matcher matcher = MenuBonusView.leadingZerosPattern.matcher(value);
                if (matcher.matches()) {
                    valueInput.removeTextChangedListener(valueWatcher);
                    valueInput.setText("0");
                    valueInput.addTextChangedListener(valueWatcher);
                }
            }
        };
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    /**
     * Wraps onBonusSwitched. bindBonusState attaches it only after restoring the checked state.
     */
    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return (v, isChecked) -> {
            onBonusSwitched(v, isChecked);
        };
    }

    /**
     * Uses the cost of the selected crew type from the preliminary order info. The result is 0
     * when preliminary cost is off or when the info or the crew type is missing.
     */
    private double getPreCost() {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();

            return (preliminaryInfo != null && crewType != null)
                    ? preliminaryInfo.getCostInfo(crewType).getCost()
                    : 0;
        }
        return 0;
    }

    /**
     * Returns 0 without client info or payment options, or when bonus is not on. A zero result
     * with custom usage checked also clears the bonus-used flag, while max usage keeps it. When
     * the step is 1 or less, a nonzero amount is capped at the computed max, so 120 with max 100
     * gives 100.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo == null || paymentOptions == null) return 0;

        boolean bonusEnabled = paymentOptions.isBonusUsed() || paymentOptions.getBonusSum() > 0;
        if (!bonusEnabled) return 0;

        double bonusValue = getCurrentBonusValue();
        double bonusSumRounding = clientInfo.getBonusSumRounding();

        // Rounds the entered amount to a multiple of the rounding step, with at least one step.
        // Example with step 50 and max 300: 130 gives 150, 120 gives 100, and 20 gives 50. When
        // rounding up would pass the max, it falls back to the whole steps entered (130 with max 140
        // gives 100), still at least one step.
        // If that is also above the max, the result is 0.
        if (bonusSumRounding > 1) {
            double maxValue = getComputedBonusMaxValue();
            int bonusSumInteger = (int) bonusSumRounding;
            // number of whole rounding steps in the current value
            int currentValueInteger = (int) bonusValue / bonusSumInteger;
            double remainder = bonusValue % bonusSumRounding;
            if (remainder != 0) {
                if (remainder >= bonusSumRounding / 2) {
                    double up = (currentValueInteger + 1) * bonusSumRounding;
                    if (up <= maxValue) {
                        return up;
                    } else {
                        double down = Math.max(currentValueInteger, 1) * bonusSumRounding;
                        if (down <= maxValue) {
                            return down;
                        }

                        // Only custom usage turns bonus off when no step fits under the max; with
                        // max usage checked the flag is kept.
                        if (!maxUsageItem.isChecked()) {
                            paymentOptions.setBonusUsed(false);
                        }
                        return 0;
                    }
                } else {
                    double down = Math.max(currentValueInteger, 1) * bonusSumRounding;
                    if (down <= maxValue) return down;

                    if (!maxUsageItem.isChecked()) {
                        paymentOptions.setBonusUsed(false);
                    }

                    return 0;
                }
            } else {
                // An exact multiple such as 150 with step 50 is returned unchanged. Zero with max
                // usage returns 0; zero with custom usage falls through to the flag clearing at
                // the end.
                if (currentValueInteger == 0) {
                    if (maxUsageItem.isChecked()) return 0;
                } else if (currentValueInteger > 0 && remainder == 0) {
                    return bonusValue;
                } else {
                    return 0;
                }
            }
        } else if (bonusValue != 0) {
            return Math.min(bonusValue, getComputedBonusMaxValue());
        } else if (maxUsageItem.isChecked()) return 0;

        paymentOptions.setBonusUsed(false);
        return 0;
    }

    /**
     * Checks the bonus-payment-enabled flag, which is separate from the availability flag that
     * hasBonusSettings reads.
     */
    private boolean isBonusEnabled() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        return (clientInfo != null) && clientInfo.isBonusPaymentEnabled();
    }

    private String formatValue(double count) {
        return String.format(PaymentManager.getInstance().getMoneyFormat(), count);
    }

    /**
     * The listener is notified only for new orders; a created order's amount is written without a
     * callback.
     */
    private void setBonusCurrent(double count) {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setBonusValue(count);
            if (bonusListener != null) {
                bonusListener.onBonusChanged();
            }
        } else {
            PaymentManager.getInstance().setOrderBonusValue(count);
        }
    }

    /**
     * Hides the input, both items and both hints; the min-limit views are left as they are.
     */
    private void hideBonusViews() {
        valueInput.setVisibility(GONE);
        maxUsageItem.setVisibility(GONE);
        customUsageItem.setVisibility(GONE);
        stepHint.setVisibility(GONE);
        maxHint.setVisibility(GONE);
        stepHint.setVisibility(GONE);
    }

    private void hideMinLimit() {
        minLimitMessage.setVisibility(GONE);
        minLimitValue.setVisibility(GONE);
    }

    /**
     * The layout is attached to this view, and it must be bound before the watcher, title click
     * and radio items are set up, because those use the bound views. Both items start unchecked
     * and disabled until bindBonusState enables them.
     */
    private void initView() {
        View container = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_drawer_menu_bonus_view, this, true);

        bindViews(container);
        initValueWatcher();
        setupTitleClick();
        setupMaxUsage();
        setupCustomUsage();
    }

    /**
     * Tapping the custom item runs selectCustomUsage, which checks it, unchecks max usage and
     * opens the input.
     */
    private void setupCustomUsage() {
        customUsageItem.setTitle(R.string.bonus_custom_usage_title);
        customUsageItem.setChecked(false);
        customUsageItem.setEnabled(false);
        customUsageItem.setListener(this::selectCustomUsage);
    }

    /**
     * Tapping the max item runs selectMaxUsage, which checks it, unchecks custom usage and closes
     * the input.
     */
    private void setupMaxUsage() {
        maxUsageItem.setTitle(R.string.bonus_max_usage_title);
        maxUsageItem.setChecked(false);
        maxUsageItem.setEnabled(false);
        maxUsageItem.setListener(this::selectMaxUsage);
    }

    private void setupTitleClick() {
        titleView.setOnClickListener(v -> {
            onTitleClicked(v);
        });
    }

    /**
     * Consumes the back press, handing it to the listener, only when a listener is set and the
     * view is laid out; otherwise it returns false so the caller handles it.
     */
    public boolean handleBackPress() {
        if (bonusListener != null && isViewLaidOut()) {
            bonusListener.onBackPressed2();
            return true;
        }
        return false;
    }

    /**
     * When bonus is in use, stores the computed max if max usage is checked, and the step-rounded
     * typed amount otherwise.
     */
    public void applyBonusLimit() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isBonusUsed()) {
            double bonusValue = maxUsageItem.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue();
            setBonusCurrent(bonusValue);
        }
    }

    /**
     * Reads the same PaymentManager field that setBonusCurrent writes for the current display
     * mode.
     */
    public double getCurrentBonusValue() {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            return PaymentManager.getInstance().getBonusValue();
        } else {
            return PaymentManager.getInstance().getOrderBonusValue();
        }
    }

    /**
     * Rebinds only while the view is visible, so a hidden view keeps its last state until it is
     * refreshed again.
     */
    @Override
    public void refreshView() {
        if (getVisibility() == VISIBLE) {
            bindBonusState();
        }
    }

    /**
     * Stores the step-rounded amount before leaving the window, so a partly typed value is saved
     * as a valid multiple. The subscription is disposed and cleared before the superclass call.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideSoftKeyboard(valueInput);
        setBonusCurrent(getRoundedBonusValue());
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Does not rebind anything by itself, so call refreshView afterwards for the new mode to take
     * effect.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusListener listener) {
        this.bonusListener = listener;
    }

    /**
     * Hides the input's keyboard after a 500 ms delay posted on the input view.
     */
    public void scheduleHideValueKeyboard() {
        valueInput.postDelayed(() -> hideValueKeyboard(), 500);
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * onBonusChanged fires after a new order's amount changes; onBackPressed2 is called from
     * handleBackPress.
     */
    public interface BonusListener {
        void onBonusChanged();

        void onBackPressed2();
    }
}
