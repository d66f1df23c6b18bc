/*
 * Builds the bottom panel of the order screen: a payment-options tab, a requirements tab that also
 * shows pre-order time and flight number, a comment field, add-tech and add-address buttons, and a
 * footer button whose label and click action depend on the app mode and the current
 * OrderEditState. Six Rx subscriptions (crew types, requirements, cost estimate, payment methods,
 * payment settings, client info) each end in refresh. refreshView then runs a fixed pipeline:
 * derive appMode from the order managers, update tabs and visibility, set comment visibility, set
 * the footer label and click handler, and finally set the tab colors. The nested
 * FooterButtonHelper turns order, crew and payment state into the footer's price, minimal-cost or
 * missing-address text. Clicks either notify the MainMenuListener host or change displayingType
 * and refresh, and the host ends the subscriptions through disposeSubscriptions.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.core.app.AppRepository;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.crew.cache.CrewCache;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.config.CostEstimateRepository;
import ru.zenrenix.taxophone.core.cost.models.CostEstimate;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.logging.Logger;
import ru.zenrenix.taxophone.map.MapSettings;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.utils.validation.ValidationUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CustomCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementGroup;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.AppMode;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

/**
 * refreshView overrides the BaseViewSwapLayout hook and does work only once isViewLaidOut reports
 * true, so state changes that arrive before layout show up on the first refresh after it.
 */
public class MainMenuView2 extends BaseViewSwapLayout {
    /**
     * Host callbacks. This is null until setListener is called, and most handlers skip their
     * callback while it is null.
     */
    private MainMenuListener listener;
    /**
     * Height of additionalButtons, captured by rememberButtonsViewHeight. A value of 0 means no
     * non-zero height has been measured yet.
     */
    private int buttonsViewHeight;
    /**
     * One-shot flag set by the host through setUseAnimation. updateViewsVisibility clears it when
     * it asks the host to animate the additional buttons in, and in special transport mode.
     */
    private boolean useAnimation;
    /**
     * Container whose guideline updateGuideline moves and whose visibility and height the
     * mode-specific code changes. The host reaches it through getAdditionalGroup.
     */
    private ConstraintLayout additionalButtons;
    private View paymentOptionsTab;
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;
    private TextView paymentTypeText;
    private TextView paymentTypeSubtitle;
    private View requirementsTab;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    private TextView preOrderTimeText;
    private TextView flightNumberText;
    private Group paymentOptionsGroup;
    private Group requirementsGroup;
    private Button addTechButton;
    private Button addAddressButton;
    private FooterButtonView footerButton;
    private EditText commentEditText;
    private View tabsLargeSeparator;
    private View tabsVerticalSeparator;
    private View footerButtonSeparator;
    /**
     * The open editing panel, which drives footer text, click binding, tab colors and visibility.
     * setDisplayingType only stores it, so callers must refresh or notify the host themselves.
     */
    private OrderEditState displayingType = OrderEditState.NOTHING_SELECTED;
    /**
     * Recomputed on every refresh by updateAppModeFromOrder. It keeps its old value whenever
     * updateAppMode returns early.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    /**
     * Holds all six update subscriptions from subscribeToUpdates until disposeSubscriptions clears
     * them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Static helpers that read the OrderManager, CrewManager and PaymentManager singletons and
     * write labels and prices onto the footer. They touch none of the outer view's fields, so
     * callers pass in the view, the state and a context.
     */
    private static class FooterButtonHelper {

        /**
         * Acts only for BONUS_SELECT and CODE_INPUT; any other state leaves the footer untouched.
         * With estimation on, a selected crew type, a positive cost and an enabled discount that
         * changes the price, it shows the discounted price beside the confirm label and the
         * original price as the final price. Example: cost 500, discounted 450 and a non-fixed
         * tariff give "~" plus formatCost(450), with final price "~" plus formatCost(500). Every
         * other case shows the plain confirm label and clears the final price.
         */
        private static void updateBonusFooter(FooterButtonView view, OrderEditState state) {
            if (state == OrderEditState.BONUS_SELECT || state == OrderEditState.CODE_INPUT) {
                if (OrderManager.getInstance().isCostEstimationEnabled()) {
                    CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
                    if (crewType != null) {
                        double cost = getPreliminaryCost();
                        double discountedCost = PaymentManager.getInstance().getDiscountedCost(cost);
                        // The doubles are compared exactly, so any change the discount makes
                        // counts as a discount. The cost comes unclamped from getPreliminaryCost,
                        // so the cost > 0.0 test is what keeps zero and negative estimates out.
                        if (cost > 0.0 && cost != discountedCost && PaymentManager.getInstance().isDiscountEnabled()) {
                            boolean fixedCost = crewType.isFixedCost();
                            String prefix = "";
                            // The tilde marks an approximate price: only non-fixed tariffs with a
                            // positive cost get it.
                            if (!fixedCost && cost > 0.0) {
                                prefix = "~";
                            }
                            view.setLabels(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatCost(discountedCost)),
                                    R.string.fragment_referral_code_checked_button, FooterButtonView.TextLayout.DOUBLE_WORD);
                            view.setFinalPrice(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatCost(cost)));
                            // Returns so that the plain-label code below does not overwrite the
                            // discounted labels.
                            return;
                        }
                    }
                }
                // Reached when estimation is off, no crew type is selected, or there is no
                // effective discount.
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setFinalPrice(null);
            }
        }

        /**
         * Footer text for the final and fast screens, used for NOTHING_SELECTED and the three
         * selection states; other states return untouched. It walks the route. A fully resolved
         * source and destination with a complete route shows the order price. An empty source,
         * empty stops or a missing mandatory destination shows the missing-address message. Partly
         * usable routes show the minimal cost or the plain create-order label. Some paths return
         * without writing anything, which leaves the previous label in place.
         */
        private static void updateFinalModeFooter(FooterButtonView view, OrderEditState state, Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            boolean costEnabled = orderManager.isCostEstimationEnabled();
            boolean validationEnabled = orderManager.isAddressValidationEnabled();
            boolean fullMode = OrderManager.getInstance().isFullMode();
            // Minimal-cost mode is also forced when every available crew type is free.
            boolean useMinimalCost = CrewManager.getInstance().isMinimalCostMode(fullMode) || allCrewTypesFree();
            boolean destinationMandatory = orderManager.isDestinationMandatory();
            boolean hasDestination = orderManager.hasDestination();
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating source = orderManager.getSourceAddress();
            AddressBeforeCreating destination = orderManager.getDestinationAddress();
            switch (state) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    // With estimation on and minimal-cost mode, routes that are incomplete but
                    // usable show the selected crew type's minimal cost through showFallbackCost.
                    if (costEnabled) {
                        if (useMinimalCost) {
                            // A fully resolved two-point route with no incomplete segment is the
                            // only case here that shows the real price.
                            if (source != null && source.isResolved() && destination != null && destination.isResolved()
                                    && !orderManager.isRouteIncomplete()) {
                                showOrderPrice(view, context);
                                return;
                            }
                            if (source != null && !source.isEmpty()) {
                                // With validation on, a typed but unresolved source cannot be
                                // priced, so the minimal cost is shown instead.
                                if (validationEnabled && source != null && !source.isResolved()) {
                                    showFallbackCost(view, context);
                                    return;
                                }
                                if (!orderManager.hasEmptyStops()) {
                                    // Java's && binds tighter than ||, so this reads: (validation
                                    // on and route incomplete) or (destination optional and
                                    // empty).
                                    if (validationEnabled && orderManager.isRouteIncomplete()
                                            || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                        showFallbackCost(view, context);
                                        return;
                                    }
                                    // Reached when the destination is present or optional. An
                                    // unresolved destination under validation, or an order with no
                                    // destination, shows the minimal cost; otherwise the footer
                                    // keeps its current text.
                                    if (!destinationMandatory || destination != null && !destination.isEmpty()) {
                                        if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                            showFallbackCost(view, context);
                                        }
                                        return;
                                    }
                                }
                            }
                            // Reached for an empty source, empty stops, or an absent mandatory
                            // destination. The helper works out which address to name.
                            showMissingAddressMessage(view, context);
                            return;
                        }
                        // Without minimal-cost mode the same route checks run, but partly usable
                        // routes break to the plain create-order label instead of showing a
                        // minimal cost.
                        if (source != null && source.isResolved() && destination != null && destination.isResolved()
                                && !orderManager.isRouteIncomplete()) {
                            showOrderPrice(view, context);
                            return;
                        }
                        if (source != null && !source.isEmpty()) {
                            if (validationEnabled && source != null && !source.isResolved()) {
                                break;
                            }
                            if (!orderManager.hasEmptyStops()) {
                                if (validationEnabled && orderManager.isRouteIncomplete()
                                        || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                    break;
                                }
                                if (!destinationMandatory || destination != null && !destination.isEmpty()) {
                                    if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        showMissingAddressMessage(view, context);
                        return;
                    }
                    // Estimation is off, but minimal-cost mode still shows the crew type's minimal
                    // cost when it is positive.
                    if (useMinimalCost) {
                        showFallbackCost(view, context);
                        return;
                    }
                    break;
                // Clears the final price first, so a value left over from a selection state does
                // not remain.
                case NOTHING_SELECTED:
                    view.setFinalPrice(null);
                    if (costEnabled) {
                        // Crew types without cost never show a price here; they get the
                        // create-order label.
                        if (crewType != null && crewType.isWithoutCost()) {
                            break;
                        }
                        if (useMinimalCost) {
                            if (source != null && source.isResolved() && destination != null && destination.isResolved()
                                    && !orderManager.isRouteIncomplete()) {
                                // In minimal-cost mode a fully resolved route shows the price only
                                // when all crew types are free; otherwise it gets the plain label.
                                if (allCrewTypesFree()) {
                                    showOrderPrice(view, context);
                                    return;
                                }
                                break;
                            }
                            if (source != null && !source.isEmpty() && !orderManager.hasEmptyStops()) {
                                if (validationEnabled && source != null && !source.isResolved()) {
                                    break;
                                }
                                if (!orderManager.hasEmptyStops()) {
                                    if (validationEnabled && orderManager.isRouteIncomplete()) {
                                        break;
                                    }
                                    if (!destinationMandatory && (destination == null || destination.isEmpty())) {
                                        // An optional, empty destination shows the minimal cost
                                        // only when every crew type is free.
                                        if (allCrewTypesFree()) {
                                            showFallbackCost(view, context);
                                            return;
                                        }
                                        break;
                                    }
                                    if (!destinationMandatory || destination != null && !destination.isEmpty()) {
                                        if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            showMissingAddressMessage(view, context);
                            return;
                        }
                        if (source != null && source.isResolved() && destination != null && destination.isResolved()
                                && !orderManager.isRouteIncomplete()) {
                            showOrderPrice(view, context);
                            return;
                        }
                        if (source != null && !source.isEmpty()) {
                            if (validationEnabled && source != null && !source.isResolved()) {
                                break;
                            }
                            if (!orderManager.hasEmptyStops()) {
                                if (validationEnabled && orderManager.isRouteIncomplete()
                                        || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                    break;
                                }
                                if (!destinationMandatory || destination != null && !destination.isEmpty()) {
                                    if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        showMissingAddressMessage(view, context);
                        return;
                    }
                    // Estimation off: only an all-free crew list with a resolved, non-empty source
                    // shows the minimal cost.
                    if (allCrewTypesFree() && source != null && !source.isEmpty() && source.isResolved()) {
                        showFallbackCost(view, context);
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Every break above lands here, so a break always means the plain create-order label.
            view.setText(R.string.create_order_btn_text);
        }

        /**
         * Footer text for the middle screen of full mode. The three selection states default to
         * the create-order label and NOTHING_SELECTED defaults to the next label. The chosen label
         * is written only when a branch breaks. Prices appear only in the selection states.
         * NOTHING_SELECTED shows at most the missing-address message, because a fully resolved
         * route there breaks to the next label. Branches that return without writing keep the
         * earlier text.
         */
        private static void updateFullModeFooter(FooterButtonView view, OrderEditState state, Context context) {
            OrderManager orderManager = OrderManager.getInstance();
            boolean costEnabled = orderManager.isCostEstimationEnabled();
            boolean validationEnabled = orderManager.isAddressValidationEnabled();
            boolean fullMode = OrderManager.getInstance().isFullMode();
            boolean useMinimalCost = CrewManager.getInstance().isMinimalCostMode(fullMode) || allCrewTypesFree();
            boolean destinationMandatory = orderManager.isDestinationMandatory();
            boolean hasDestination = orderManager.hasDestination();
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating source = orderManager.getSourceAddress();
            AddressBeforeCreating destination = orderManager.getDestinationAddress();
            // Label written at the end by every break. Each case assigns it before any branch can
            // break.
            int textRes;
            switch (state) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    textRes = R.string.create_order_btn_text;
                    if (costEnabled) {
                        // Without minimal-cost mode, a fully resolved route shows the price;
                        // otherwise the route is checked address by address.
                        if (!useMinimalCost) {
                            if (source == null || !source.isResolved() || destination == null || !destination.isResolved()
                                    || orderManager.isRouteIncomplete()) {
                                if (source != null && !source.isEmpty()) {
                                    if (validationEnabled && source != null && !source.isResolved()) {
                                        break;
                                    }
                                    if (orderManager.hasEmptyStops()) {
                                        showMissingAddressMessage(view, context);
                                        return;
                                    }
                                    // Same precedence as elsewhere: (validation on and route
                                    // incomplete) or (destination optional and empty) breaks to
                                    // the create-order label.
                                    if (validationEnabled && orderManager.isRouteIncomplete()
                                            || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                        break;
                                    }
                                    if (destinationMandatory && (destination == null || destination.isEmpty())) {
                                        showMissingAddressMessage(view, context);
                                        return;
                                    }
                                    if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                        break;
                                    }
                                    return;
                                }
                                showMissingAddressMessage(view, context);
                                return;
                            }
                            showOrderPrice(view, context);
                            return;
                        }
                        // Minimal-cost mode: crew types without cost get the plain label.
                        if (crewType != null && crewType.isWithoutCost()) {
                            break;
                        }
                        if (source != null && source.isResolved() && destination != null && destination.isResolved()
                                && !orderManager.isRouteIncomplete()) {
                            showOrderPrice(view, context);
                            return;
                        }
                        if (source == null || source.isEmpty()) {
                            showMissingAddressMessage(view, context);
                            return;
                        }
                        // Entered unless validation is on and the source is unresolved. That case,
                        // and any route failing the checks inside, falls through to
                        // showFallbackCost below.
                        if (!validationEnabled || source == null || source.isResolved()) {
                            if (orderManager.hasEmptyStops()) {
                                showMissingAddressMessage(view, context);
                                return;
                            }
                            if ((!validationEnabled || !orderManager.isRouteIncomplete())
                                    && (destinationMandatory || destination != null && !destination.isEmpty())) {
                                if (destinationMandatory && (destination == null || destination.isEmpty())) {
                                    showMissingAddressMessage(view, context);
                                    return;
                                }
                                // A destination that is resolved or not validated, on an order
                                // that has a destination, keeps the current label untouched.
                                if ((!validationEnabled || destination == null || destination.isResolved()) && hasDestination) {
                                    return;
                                }
                            }
                        }
                    } else if (!useMinimalCost) {
                        // Estimation off without minimal-cost mode gives the plain create-order
                        // label. With minimal-cost mode, control falls through to the minimal cost
                        // below.
                        break;
                    }
                    showFallbackCost(view, context);
                    return;
                // Clears the final price and defaults to the next label.
                case NOTHING_SELECTED:
                    view.setFinalPrice(null);
                    textRes = R.string.button_next;
                    if (costEnabled) {
                        if (useMinimalCost) {
                            // Crew types without cost, hourly crew types, and fully resolved
                            // routes need no address prompt, so they get the next label.
                            if (crewType != null && crewType.isWithoutCost() || crewType != null && crewType.isHourly()
                                    || source != null && source.isResolved() && destination != null && destination.isResolved()
                                    && !orderManager.isRouteIncomplete()) {
                                break;
                            }
                            if (source != null && !source.isEmpty()) {
                                if (validationEnabled && source != null && !source.isResolved()) {
                                    break;
                                }
                                if (orderManager.hasEmptyStops()) {
                                    showMissingAddressMessage(view, context);
                                    return;
                                }
                                if (validationEnabled && orderManager.isRouteIncomplete()
                                        || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmpty())) {
                                    showMissingAddressMessage(view, context);
                                    return;
                                }
                                if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                    break;
                                }
                                return;
                            }
                            showMissingAddressMessage(view, context);
                            return;
                        }
                        // Without minimal-cost mode, a fully resolved route skips this block and
                        // also ends on the next label.
                        if (source == null || !source.isResolved() || destination == null || !destination.isResolved()
                                || orderManager.isRouteIncomplete()) {
                            if (source != null && !source.isEmpty()) {
                                if (validationEnabled && source != null && !source.isResolved()) {
                                    break;
                                }
                                if (orderManager.hasEmptyStops()) {
                                    showMissingAddressMessage(view, context);
                                    return;
                                }
                                if (validationEnabled && orderManager.isRouteIncomplete()
                                        || !destinationMandatory && (destination == null || destination.isEmpty())) {
                                    break;
                                }
                                if (destinationMandatory && (destination == null || destination.isEmpty())) {
                                    showMissingAddressMessage(view, context);
                                    return;
                                }
                                if (validationEnabled && destination != null && !destination.isResolved() || !hasDestination) {
                                    break;
                                }
                                return;
                            }
                            showMissingAddressMessage(view, context);
                            return;
                        }
                    }
                    break;
                default:
                    return;
            }
            // Both states that can break assign textRes first, and default returns earlier, so
            // textRes is always set here.
            view.setText(textRes);
        }

        /**
         * Returns 0.0 when estimation is off, no preliminary info is loaded, or no crew type is
         * selected. Otherwise it returns the selected crew type's cost from the preliminary info,
         * unclamped.
         */
        private static double getPreliminaryCost() {
            if (OrderManager.getInstance().isCostEstimationEnabled()) {
                OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
                CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
                if (info != null && crewType != null) {
                    return info.getCrewCost(crewType).getCost();
                }
            }
            return 0.0;
        }

        /**
         * True only when all of these hold: the order has a destination, the destination is
         * mandatory, the selected crew type is neither hourly nor without cost, and the order's
         * first address is null or coordinates-only. With no crew type selected it is always
         * false.
         */
        private static boolean isDestinationMissing() {
            OrderManager orderManager = OrderManager.getInstance();
            Order2 order = orderManager.getOrder();
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating firstAddress = order.getFirstAddress();
            boolean destinationMandatory = orderManager.isDestinationMandatory();
            return orderManager.hasDestination() && destinationMandatory && crewType != null && !crewType.isHourly()
                    && !crewType.isWithoutCost() && (firstAddress == null || firstAddress.isCoordinatesOnly());
        }

        /**
         * Always false when estimation is off. Otherwise it is true for a null or empty source, or
         * for an unresolved source while address validation is off. The null test short-circuits
         * first, so isEmpty and isResolved are only reached for a non-null source.
         */
        private static boolean isSourceMissing() {
            OrderManager orderManager = OrderManager.getInstance();
            boolean costEnabled = orderManager.isCostEstimationEnabled();
            boolean validationEnabled = orderManager.isAddressValidationEnabled();
            AddressBeforeCreating source = orderManager.getSourceAddress();
            return costEnabled && source == null || costEnabled && source.isEmpty()
                    || costEnabled && !source.isResolved() && !validationEnabled;
        }

        /**
         * True only when estimation and stops are both enabled and at least one stop is empty.
         */
        private static boolean hasMissingStops() {
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.isCostEstimationEnabled() && orderManager.isStopsEnabled() && orderManager.hasEmptyStops();
        }

        /**
         * False for a null group or for a null or empty crew type list; null entries are skipped.
         * Example: [free, null, free] gives true, [free, paid] gives false, and a list holding
         * only nulls gives true.
         */
        private static boolean allCrewTypesFree() {
            CrewTypeGroup crewTypeGroup = CrewManager.getInstance().getAvailableCrewTypeGroup();
            if (crewTypeGroup == null) {
                return false;
            }
            List<CrewType> crewTypes = crewTypeGroup.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (CrewType crewType : crewTypes) {
                    if (crewType != null && !crewType.isFree()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Callers use this once a branch finds an address missing, but it rechecks with its own
         * rules and falls back to showOrderPrice if none of source, destination or stops is
         * missing. It names only one part, in this order: both ends, source, destination, stops. A
         * missing source plus empty stops gives the departure text only. The message is the
         * need-address string joined to the part string, shown as the second line of a two-line
         * label with the error state cleared.
         */
        private static void showMissingAddressMessage(FooterButtonView view, Context context) {
            boolean sourceMissing = isSourceMissing();
            boolean destinationMissing = isDestinationMissing();
            boolean stopsMissing = hasMissingStops();
            String needAddress = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!sourceMissing && !destinationMissing && !stopsMissing) {
                showOrderPrice(view, context);
                return;
            }
            String message;
            // Both missing uses the _departure_and_arrival string, source only uses _departure,
            // and destination only uses _arrival.
            if (sourceMissing && destinationMissing) {
                message = String.format("%1$s%2$s", needAddress,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
            } else if (sourceMissing) {
                message = String.format("%1$s%2$s", needAddress,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
            } else if (destinationMissing) {
                message = String.format("%1$s%2$s", needAddress,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
            } else {
                if (!stopsMissing) {
                    return;
                }
                message = String.format("%1$s%2$s", needAddress,
                        context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
            }
            view.setErrorState(false);
            view.setLabelTexts(null, message, FooterButtonView.TextLayout.DOUBLE_LINE);
        }

        /**
         * Shows the selected crew type's estimated price beside the create-order label. It shows
         * the minimal-cost label with 0.0 in three cases: no crew type, no preliminary info, or
         * minimal-cost mode with estimation on and no destination. In bonus mode the price goes
         * through formatBonusCost and discounts are ignored.
         */
        private static void showOrderPrice(FooterButtonView view, Context context) {
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            if (crewType == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            if (crewType instanceof CustomCrewType) {
                // Custom crew types get the currently selected options copied onto them before the
                // cost lookup below receives the crew type.
                crewType.setOptions(OrderManager.getInstance().getSelectedOptions());
            }
            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
            if (info == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean fullMode = OrderManager.getInstance().isFullMode();
            if (!OrderManager.getInstance().hasDestination() && OrderManager.getInstance().isCostEstimationEnabled()
                    && CrewManager.getInstance().isMinimalCostMode(fullMode)) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            // Negative estimates are clamped to 0.0, which also drops the tilde: -5.0 becomes 0.0
            // and is shown as formatCost(0.0) with no prefix.
            double cost = Math.max(info.getCrewCost(crewType).getCost(), 0.0);
            boolean fixedCost = crewType.isFixedCost();
            String prefix = "";
            if (!fixedCost && cost > 0.0) {
                prefix = "~";
            }
            String costText;
            if (OrderManager.getInstance().isBonusMode()) {
                costText = String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatBonusCost(cost));
            } else {
                double discountedCost = PaymentManager.getInstance().getDiscountedCost(cost);
                // Uses the same exact double comparison as updateBonusFooter. When a discount
                // applies, the original price goes to setFinalPrice and the discounted price to
                // the main label.
                if (discountedCost != cost && PaymentManager.getInstance().isDiscountEnabled()) {
                    view.setLabels(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatCost(discountedCost)),
                            R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
                    view.setFinalPrice(String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatCost(cost)));
                    return;
                }
                costText = String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatCost(cost));
            }
            view.setLabels(costText, R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
        }

        /**
         * Writes a minimal-cost label beside the create-order label, clamping negatives to 0.0.
         * Outside bonus mode the formatted amount fills the
         * available_crew_minimal_cost_format_from format string; in bonus mode formatBonusCost is
         * shown on its own, without that format. The final price is not reset here.
         */
        private static void showMinimalCost(FooterButtonView view, Context context, double minimalCost) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            String format = context.getString(R.string.available_crew_minimal_cost_format_from);
            view.setLabels(orderManager.isBonusMode()
                            ? PaymentManager.getInstance().formatBonusCost(Math.max(minimalCost, 0.0))
                            : String.format(format, paymentManager.formatCost(Math.max(minimalCost, 0.0))),
                    R.string.create_order_btn_text, FooterButtonView.TextLayout.DOUBLE_WORD);
        }

        /**
         * Shows the selected crew type's minimal cost when it is positive. A null crew type, or a
         * minimal cost of zero or less (for example -1.0, clamped to 0.0), gives the plain
         * create-order label.
         */
        private static void showFallbackCost(FooterButtonView view, Context context) {
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                double minimalCost = Math.max(crewType.getMinimalCost(), 0.0);
                if (minimalCost > 0.0) {
                    showMinimalCost(view, context, minimalCost);
                    return;
                }
            }
            view.setText(R.string.create_order_btn_text);
        }
    }

    /**
     * Implemented by the host to handle footer, tab and subscription events. Where a handler here
     * calls both setDisplayingType and onDisplayingTypeChanged, it calls setDisplayingType first.
     * getFullModeClickHandler and the partner branches of onMiddleScreenNextClick only notify the
     * host.
     */
    public interface MainMenuListener {
        void onPartnerSiteClick();

        void onCrewTypeConfirmed();

        void onSetNewTime();

        void onHideAdditionalButtons();

        void onCreateOrder();

        void onAddressesEdited();

        void onCreateSpecialTransportOrder();

        /**
         * Consulted by onSpecialTransportRequestClick before it advances or creates a special
         * transport order.
         */
        boolean isSpecialTransportRequestValid();

        void showOrderConfirmation();

        void onSpecialTransportAdded();

        void onShowAdditionalButtons();

        /**
         * Receives the new state after a click has chosen it.
         */
        void onDisplayingTypeChanged(OrderEditState state);

        void onAddAddressFromTrack();

        /**
         * Called at the start of every refreshView that passes the layout check, before the mode
         * is recomputed.
         */
        void onBeforeRefresh();

        void onPhoneEntered();

        void onCodeEntered();

        /**
         * Receives false while client info is being applied, and also when updateTabs finds no
         * valid, non-empty crew type group. Receives true once such a group exists or when the
         * client info stream fails.
         */
        void onCrewTypesSelectionEnabled(boolean enabled);

        void onCommentDone();

        /**
         * Receives true only when both the payment tab and the requirements tab are enabled.
         */
        void setPagerState(boolean enabled);

        void openMyOrders();

        void onBonusSelected();

        void onTabsAttached();

        void onTabsDetached();

        void onFooterVisibilityChanged(boolean show);

        void onCloseClicked();
    }

    /**
     * All setup happens in init, which inflates the layout before any findViewById call.
     */
    public MainMenuView2(Context context) {
        super(context);
        init();
    }

    /**
     * Starts hidden. Only showAddressEditingLayout makes it visible.
     */
    private void initAddAddressButton() {
        addAddressButton = findViewById(R.id.add_address);
        addAddressButton.setText(R.string.favorite_addr_activity_add_new_addr);
        GraphicsUtils.setButtonDrawable(addAddressButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addAddressButton.setOnClickListener(view -> onAddFromTrackClick(view));
        addAddressButton.setVisibility(View.GONE);
    }

    /**
     * Bound for ordinal 1 in special transport mode. Unlike the other special transport handlers,
     * it does not check for a stored token.
     */
    private void onSpecialTransportCrewTypeClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCrewTypeConfirmed();
        }
    }

    /**
     * Ignores a null target and negative margins. The target's layout params must be
     * MarginLayoutParams, or the cast throws ClassCastException.
     */
    private void setViewTopMargin(View target, int topMargin) {
        if (target != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
            layoutParams.topMargin = topMargin;
            target.setLayoutParams(layoutParams);
            target.requestLayout();
        }
    }

    /**
     * Starts hidden. In special transport mode updateViewsVisibility shows it only for ordinal 7.
     */
    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        GraphicsUtils.setButtonDrawable(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable);
        addTechButton.setOnClickListener(view -> onAddSpecialTransportClick(view));
        addTechButton.setVisibility(View.GONE);
    }

    /**
     * Relabels the footer through updateFooterButtonText, then binds a click handler for the
     * current appMode and displayingType. Label and handler branches must stay in step; for
     * example, the history-count test below is repeated in updateFooterButtonText so that the
     * my-orders label and handler appear together. The logged transition reads like
     * "APP_IN_FAST_MODE -> NOTHING_SELECTED". Unspecified mode and unlisted special transport
     * ordinals keep whatever handler was bound before.
     */
    private void updateFooterButton() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewManager crewManager = CrewManager.getInstance();
        SpecialTransportOrderManager specialTransportManager = SpecialTransportOrderManager.getInstance();
        String transition = appMode.name() + " -> " + displayingType.name();
        Logger.getInstance().debug(MainMenuView2.class, transition);
        updateFooterButtonText();
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        // The lambdas capture these manager instances when the handler is bound
                        // and query them when clicked.
                        footerButton.setClickListener(view -> onMiddleScreenCrewTypeClick(orderManager, crewManager, view));
                        return;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(view -> onMiddleScreenCreateOrderClick(orderManager, view));
                        return;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(view -> onCommentDoneClick(view));
                        return;
                    case ADDING_PHONE:
                        footerButton.setClickListener(view -> onPhoneDoneClick(view));
                        return;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(view -> onAddressesEditedClick(view));
                        return;
                    case PARTNER:
                        footerButton.setClickListener(view -> onPartnerClick(view));
                        return;
                    case CODE_INPUT:
                        footerButton.setClickListener(view -> onCodeDoneClick(view));
                        return;
                    case BONUS_SELECT:
                        footerButton.setClickListener(view -> onBonusDoneClick(view));
                        return;
                    default:
                        footerButton.setClickListener(view -> onMiddleScreenNextClick(orderManager, crewManager, view));
                        return;
                }
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // A new order is allowed only while the history count is below the maximum. If
                // multiple orders are not allowed, the count must also not be exactly one.
                // Example: max 3, history 1, multiple orders off gives false, so the footer opens
                // my orders; history 0 gives true.
                if (orderManager.getHistoryCount() < orderManager.getMaxOrdersCount()
                        && (orderManager.isMultipleOrdersAllowed() || orderManager.getHistoryCount() != 1)) {
                    OrderEditState state = displayingType;
                    if (state == OrderEditState.SELECTING_CREW_TYPE) {
                        footerButton.setClickListener(view -> onFastModeCrewTypeClick(view));
                        return;
                    }
                    // NOTHING_SELECTED skips the service-area check and always gets the
                    // create-order handler. The payment and requirements states, and any other
                    // state not handled below, get no handler outside the service area.
                    if (state != OrderEditState.SELECTING_PAYMENT_OPTIONS && state != OrderEditState.SELECTING_REQUIREMENTS) {
                        if (state == OrderEditState.ADDING_COMMENT) {
                            footerButton.setClickListener(view -> onFastModeCommentDoneClick(view));
                            return;
                        }
                        if (state == OrderEditState.ADDING_PHONE) {
                            footerButton.setClickListener(view -> onFastModePhoneDoneClick(view));
                            return;
                        }
                        if (state == OrderEditState.EDITING_ALL_ADDRESS) {
                            footerButton.setClickListener(view -> onFastModeAddressesEditedClick(view));
                            return;
                        }
                        if (state != OrderEditState.NOTHING_SELECTED) {
                            if (state == OrderEditState.CODE_INPUT) {
                                footerButton.setClickListener(view -> onFastModeCodeDoneClick(view));
                                return;
                            }
                            if (state == OrderEditState.BONUS_SELECT) {
                                footerButton.setClickListener(view -> onFastModeBonusDoneClick(view));
                                return;
                            }
                            if (!MapSettings.getInstance().isInServiceArea()) {
                                footerButton.setClickListener(null);
                                return;
                            }
                        }
                    } else if (!MapSettings.getInstance().isInServiceArea()) {
                        footerButton.setClickListener(null);
                        return;
                    }
                    footerButton.setClickListener(getCreateOrderClickListener());
                    return;
                }
                footerButton.setClickListener(view -> onMyOrdersClick(view));
                return;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // switches on the ordinal of OrderEditState
                switch (displayingType.ordinal()) {
                    // Cases are OrderEditState ordinals, so adding or reordering enum constants
                    // changes which handler each state gets.
                    case 1:
                        footerButton.setClickListener(view -> onSpecialTransportCrewTypeClick(view));
                        return;
                    case 0:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setClickListener(view -> onSpecialTransportNextClick(specialTransportManager, view));
                        return;
                    case 6:
                        footerButton.setClickListener(view -> onSpecialTransportRequestClick(specialTransportManager, orderManager, view));
                        return;
                    case 7:
                        footerButton.setClickListener(view -> onSpecialTransportCreateOrderClick(specialTransportManager, orderManager, view));
                        return;
                    case 8:
                        footerButton.setClickListener(view -> onAddSpecialTransportDoneClick(specialTransportManager, view));
                        return;
                    case 12:
                        footerButton.setClickListener(view -> onSetNewTimeClick(specialTransportManager, view));
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Only looks the views up. initCommentField attaches the comment listeners later and relies on
     * commentEditText being set here.
     */
    private void initCommentAndFooter() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    /**
     * Without a stored token, it opens authentication, puts the footer in progress and does
     * nothing else. With a token, it tells the host the comment is done, even outside special
     * transport mode. Only in special transport mode does it move to
     * SELECTING_SPECIAL_TRANSPORT_REQUEST. It does not call refresh itself.
     */
    private void onSpecialTransportNextClick(SpecialTransportOrderManager manager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCommentDone();
        }
        if (manager.isSpecialTransportMode()) {
            logNextButtonClick();
            OrderEditState nextState = OrderEditState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(nextState);
            MainMenuListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onDisplayingTypeChanged(nextState);
            }
        }
    }

    /**
     * Every text change is copied into OrderManager.setComment, including text set
     * programmatically by updateCommentField. The touch listener adjusts the soft input mode
     * before the EditText handles the touch.
     */
    private void initCommentField() {
        commentEditText.setOnTouchListener((view, event) -> onCommentTouch(view, event));
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                OrderManager.getInstance().setComment(charSequence.toString());
            }
        });
    }

    /**
     * Starts with the cash icon; updatePaymentType replaces it on each refresh.
     */
    private void initPaymentOptionsTab() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    /**
     * Each stream is observed on the Android main thread because every handler touches views. Five
     * of the streams only refresh and log errors; under RxJava rules an error ends that stream, so
     * later changes from it no longer refresh the view. The client info stream subscribes on the
     * io scheduler. Its doOnNext disables crew type selection before the subscriber reloads crew
     * types and updates the tabs, and on error it logs and re-enables selection.
     */
    private void subscribeToUpdates() {
        Disposable crewTypesSubscription = CrewManager.getInstance().observeCrewTypes().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(crewTypes -> onCrewTypesUpdated(crewTypes), e -> Logger.getInstance().logException(e));
        disposables.add(crewTypesSubscription);
        Disposable requirementsSubscription = RequirementsManager.getInstance().observeRequirements().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(requirements -> onRequirementsUpdated(requirements), e -> Logger.getInstance().logException(e));
        disposables.add(requirementsSubscription);
        Disposable estimateSubscription = CostEstimateRepository.getInstance().observeEstimate().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(estimate -> onOrderInfoUpdated(estimate), e -> Logger.getInstance().logException(e));
        disposables.add(estimateSubscription);
        Disposable paymentMethodsSubscription = AppRepository.getInstance().observePaymentMethodsReady().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ready -> onPaymentMethodsReadyChanged(ready), e -> Logger.getInstance().logException(e));
        disposables.add(paymentMethodsSubscription);
        Disposable paymentSettingsSubscription = AppRepository.getInstance().observePaymentSettingsReady().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ready -> onPaymentSettingsReadyChanged(ready), e -> Logger.getInstance().logException(e));
        disposables.add(paymentSettingsSubscription);
        Disposable clientInfoSubscription = ClientInfoProvider.getInstance().observeClientInfo().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(clientInfo -> onClientInfoReceived(clientInfo))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(clientInfo -> onClientInfoUpdated(clientInfo), e -> onSubscriptionError(e));
        disposables.add(clientInfoSubscription);
    }

    /**
     * The icon uses the accent tint and its background copy uses the secondary accent color;
     * updateTabColors switches between the two by alpha.
     */
    private void initRequirementsTab() {
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_requirements_pre_order));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_requirements_pre_order,
                R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    /**
     * Requires a stored token, a host that reports a valid request, and special transport mode. If
     * the order details disable transport selection and list no available transport, the order is
     * prepared and created at once with the footer in progress. Otherwise it moves to
     * SELECTING_AVAILABLE_SPECIAL_TRANSPORT. updateFooterButtonText tests the same condition to
     * show the create-order label instead of next.
     */
    private void onSpecialTransportRequestClick(SpecialTransportOrderManager manager, OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null && mainMenuListener.isSpecialTransportRequestValid() && manager.isSpecialTransportMode()) {
            OrderDetails details = SpecialTransportOrderManager.getInstance().getOrderDetails();
            if (details != null && !details.isTransportSelectionEnabled() && details.getAvailableTransport().isEmpty()) {
                footerButton.setInProgress(true);
                orderManager.prepareOrder();
                listener.onCreateSpecialTransportOrder();
                return;
            }
            logNextButtonClick();
            OrderEditState nextState = OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(nextState);
            MainMenuListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onDisplayingTypeChanged(nextState);
            }
        }
    }

    /**
     * init clears these bindings immediately afterwards through setPaymentOptionsTabEnabled(false)
     * and setRequirementsTabEnabled(false), so the tabs take clicks only after updateTabs enables
     * them.
     */
    private void setTabClickListeners() {
        paymentOptionsTab.setOnClickListener(getPaymentOptionsClickListener());
        requirementsTab.setOnClickListener(getRequirementsClickListener());
    }

    private void initSeparators() {
        tabsLargeSeparator = findViewById(R.id.tabs_large_separator);
        tabsVerticalSeparator = findViewById(R.id.tabs_vertical_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Restores full alpha, visibility and wrap-content height (-2), in case
     * any of them were changed elsewhere.
     */
    private void showAdditionalButtons() {
        if (additionalButtons.getAlpha() < 1.0F) {
            additionalButtons.setAlpha(1.0F);
        }
        if (additionalButtons.getVisibility() != View.VISIBLE) {
            additionalButtons.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = additionalButtons.getLayoutParams();
        layoutParams.height = -2;
        additionalButtons.setLayoutParams(layoutParams);
        additionalButtons.requestLayout();
    }

    /**
     * Switches to special transport mode. displayingType is kept only when its ordinal is 1 or 6
     * through 12; any other state, for example ordinal 3, is reset to NOTHING_SELECTED without
     * notifying the host. The ordinal cases depend on the declaration order of OrderEditState.
     */
    private void gotoSpecialTransportModeWithResetState() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        OrderEditState state = displayingType;
        if (state != null) {
            // switches on the ordinal of OrderEditState
            switch (state.ordinal()) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                default:
                    displayingType = OrderEditState.NOTHING_SELECTED;
                    break;
            }
        }
    }

    /**
     * Without a token, marks the footer in progress and opens authentication. In special transport
     * mode it marks progress even with no host, but prepares and creates the order only when a
     * host is set.
     */
    private void onSpecialTransportCreateOrderClick(SpecialTransportOrderManager manager, OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (manager.isSpecialTransportMode()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                orderManager.prepareOrder();
                listener.onCreateSpecialTransportOrder();
            }
        }
    }

    /**
     * Hides with View.INVISIBLE, so the hidden group keeps its space in the layout.
     */
    private void updatePaymentGroupVisibility() {
        int visibility = isPaymentOptionsVisible() ? View.VISIBLE : View.INVISIBLE;
        paymentOptionsGroup.setVisibility(visibility);
        paymentTypeSubtitle.setVisibility(visibility);
    }

    /**
     * The mode comes from the cost estimate and OrderManager. No estimate means unspecified mode.
     * Full mode while editing picks the middle or final screen by displayingType; full mode not
     * editing is the final screen; fast mode maps to fast mode. Editing states outside the switch,
     * and orders that are neither full nor fast, return early and keep the previous appMode.
     * Example: full mode, editing, SELECTING_CREW gives the final screen.
     */
    private void updateAppMode() {
        AppMode mode;
        if (CostEstimateRepository.getInstance().getEstimate() == null) {
            mode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isFullMode()) {
            if (OrderManager.getInstance().isEditingOrder()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        mode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    default:
                        return;
                }
            } else {
                mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            if (!OrderManager.getInstance().isFastMode()) {
                return;
            }
            mode = AppMode.APP_IN_FAST_MODE;
        }
        setCurrentAppMode(mode);
    }

    /**
     * Without a token, it starts authentication with the mode flag true and leaves the footer
     * unchanged. Otherwise it posts the comment field's editor action so it runs after this click
     * returns, then asks the host to create the order. With no host, only the posted comment
     * action happens.
     */
    private void onCreateOrderClick(View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            AuthActivity.startWithMode(getContext(), true);
            return;
        }
        commentEditText.post(() -> finishCommentEditingOnCreate());
        if (listener != null) {
            // prepareOrder runs only when CrewCache is disabled or invalid. Otherwise the host's
            // create call goes ahead directly.
            if (isPaymentNotConfigured()) {
                OrderManager.getInstance().prepareOrder();
            }
            listener.onCreateOrder();
        }
    }

    /**
     * Sets SELECTING_AVAILABLE_SPECIAL_TRANSPORT even with no host. With a host, it marks the
     * manager as adding transport before notifying.
     */
    private void onAddSpecialTransportDoneClick(SpecialTransportOrderManager manager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (manager.isSpecialTransportMode()) {
            OrderEditState nextState = OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(nextState);
            if (listener != null) {
                manager.setAddingTransport(true);
                listener.onSpecialTransportAdded();
                listener.onDisplayingTypeChanged(nextState);
            }
        }
    }

    /**
     * Hidden with INVISIBLE rather than GONE, so the field keeps its space. Setting the text fires
     * the comment TextWatcher, which writes the same text back to OrderManager. getComment must
     * not be null, because its length places the cursor at the end; a 12-character comment puts
     * the cursor at 12.
     */
    private void updateCommentField() {
        int visibility = OrderManager.getInstance().isCommentEnabled() ? View.VISIBLE : View.INVISIBLE;
        commentEditText.setVisibility(visibility);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        commentEditText.setText(OrderManager.getInstance().getComment());
        commentEditText.setSelection(OrderManager.getInstance().getComment().length());
    }

    /**
     * Stores the state, tells the host, then refreshes. The refresh rebinds both tab listeners
     * with toggle targets based on the new state. Nothing happens without a host.
     */
    private void onTabSelected(OrderEditState nextState, View tab) {
        if (listener != null) {
            setDisplayingType(nextState);
            listener.onDisplayingTypeChanged(nextState);
            refresh();
        }
    }

    /**
     * Moves to SELECTING_AVAILABLE_SPECIAL_TRANSPORT even without a host. With a host,
     * onSetNewTime is called before onDisplayingTypeChanged.
     */
    private void onSetNewTimeClick(SpecialTransportOrderManager manager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (manager.isSpecialTransportMode()) {
            OrderEditState nextState = OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(nextState);
            MainMenuListener mainMenuListener = listener;
            if (mainMenuListener != null) {
                mainMenuListener.onSetNewTime();
                listener.onDisplayingTypeChanged(nextState);
            }
        }
    }

    /**
     * Clones the current constraints of additionalButtons, moves the guideline, and applies the
     * constraints back. In fast mode the split is 0.5 when both tabs show, 1.0 with payment only,
     * 0.0 with requirements only, and the cloned percent is kept when neither shows. Middle screen
     * and unspecified mode use 0.0 without payment selection and 0.5 otherwise. Special transport
     * mode moves it only for SELECTING_SPECIAL_TRANSPORT_REQUEST.
     */
    private void updateGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtons);
        boolean paymentSelectionUnavailable = !PaymentManager.getInstance().isPaymentSelectionAvailable();
        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                break;
            case APP_IN_FAST_MODE:
                if (isPaymentOptionsVisible() && isRequirementsAvailable()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                } else if (isPaymentOptionsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1.0F);
                } else if (isRequirementsAvailable()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
                        break;
                    default:
                        break;
                }
                break;
            default:
                if (paymentSelectionUnavailable) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                } else {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                }
                break;
        }
        constraintSet.applyTo(additionalButtons);
    }

    /**
     * Closes any open panel by resetting to NOTHING_SELECTED, asks the host to add the address,
     * refreshes, and logs both a tracker call and an on_stop_add_from_track event. Nothing happens
     * without a host.
     */
    private void onAddFromTrackClick(View view) {
        if (listener != null) {
            setDisplayingType(OrderEditState.NOTHING_SELECTED);
            listener.onAddAddressFromTrack();
            refresh();
            AnalyticsTracker.getInstance().logStopAddedFromTrack();
            AnalyticsTracker.getInstance().logEvent("on_stop_add_from_track", new Bundle());
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the EditText still gets it for focus and
     * cursor handling.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        adjustSoftInputMode();
        return false;
    }

    /**
     * Opens ADDING_SPECIAL_TRANSPORT only in special transport mode with a host set, then
     * refreshes.
     */
    private void onAddSpecialTransportClick(View view) {
        if (SpecialTransportOrderManager.getInstance().isSpecialTransportMode() && listener != null) {
            OrderEditState nextState = OrderEditState.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(nextState);
            listener.onDisplayingTypeChanged(nextState);
            refresh();
        }
    }

    /**
     * Each crew type emission triggers a full refresh, which reads the current group from
     * CrewManager.
     */
    private void onCrewTypesUpdated(CrewTypeGroup crewTypeGroup) throws Exception {
        refresh();
    }

    /**
     * Posted from onMyOrdersClick so it runs after the click; it fires the comment field's editor
     * action with code 6.
     */
    private void finishCommentEditing() {
        commentEditText.onEditorAction(6);
    }

    private void onRequirementsUpdated(RequirementGroup requirementGroup) throws Exception {
        refresh();
    }

    /**
     * Posted from onCreateOrderClick; it fires the same editor action with code 6 on the comment
     * field.
     */
    private void finishCommentEditingOnCreate() {
        commentEditText.onEditorAction(6);
    }

    /**
     * In full mode before the crew group is confirmed, it advances to the next step through
     * getFullModeClickHandler; otherwise it confirms the crew type with the host.
     * updateFooterButtonText uses the same test to choose between the next label and the
     * select-group label.
     */
    private void onMiddleScreenCrewTypeClick(OrderManager orderManager, CrewManager crewManager, View view) {
        if (orderManager.isFullMode() && !crewManager.isGroupConfirmed()) {
            getFullModeClickHandler();
        } else {
            MainMenuListener mainMenuListener = listener;
            if (mainMenuListener != null) {
                mainMenuListener.onCrewTypeConfirmed();
            }
        }
    }

    /**
     * Cost estimate changes refresh everything, including the app mode, which depends on whether
     * an estimate exists.
     */
    private void onOrderInfoUpdated(CostEstimate costEstimate) throws Exception {
        refresh();
    }

    /**
     * Without a token, it opens authentication with the footer in progress. Outside the service
     * area it unbinds the footer, so later clicks do nothing until updateFooterButton rebinds it.
     * When confirmation is both required and available, the host shows it instead of the order
     * being created. Otherwise the order is prepared if CrewCache is disabled or invalid, and then
     * created.
     */
    private void onMiddleScreenCreateOrderClick(OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (!MapSettings.getInstance().isInServiceArea()) {
            footerButton.setClickListener(null);
            return;
        }
        if (orderManager.isConfirmationRequired() && orderManager.isConfirmationAvailable()) {
            listener.showOrderConfirmation();
            return;
        }
        if (listener != null) {
            if (isPaymentNotConfigured()) {
                orderManager.prepareOrder();
            }
            listener.onCreateOrder();
        }
    }

    /**
     * Payment method readiness feeds shouldEnablePayment, so each change refreshes the tabs.
     */
    private void onPaymentMethodsReadyChanged(Boolean ready) throws Exception {
        refresh();
    }

    private void onCommentDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCommentDone();
        }
    }

    private void onPhoneDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onPhoneEntered();
        }
    }

    /**
     * Payment settings readiness is the second input to shouldEnablePayment.
     */
    private void onPaymentSettingsReadyChanged(Boolean ready) throws Exception {
        refresh();
    }

    /**
     * The analytics event is logged only when a host is present.
     */
    private void onAddressesEditedClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onAddressesEdited();
            AnalyticsTracker.getInstance().logAllAddressesEdited();
        }
    }

    /**
     * Runs in doOnNext before onClientInfoUpdated, so crew type selection stays off while crew
     * types reload.
     */
    private void onClientInfoReceived(ClientInfo clientInfo) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    private void onPartnerClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onPartnerSiteClick();
            AnalyticsTracker.getInstance().logPartnerOpened();
        }
    }

    /**
     * Reloads crew types, then calls updateTabs, which recomputes whether crew type selection is
     * enabled after onClientInfoReceived turned it off. A full refresh follows, which runs
     * updateTabs again.
     */
    private void onClientInfoUpdated(ClientInfo clientInfo) throws Exception {
        CrewManager.getInstance().reload();
        updateTabs();
        refresh();
    }

    /**
     * on_code_done is logged even without a host.
     */
    private void onCodeDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCodeEntered();
        }
        logCodeDone();
    }

    /**
     * Returns a new lambda on each call; binding it replaces the previous footer handler.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return view -> onCreateOrderClick(view);
    }

    /**
     * Picks the next full-mode step: requirements if any exist, else payment options if they are
     * selectable, else pre-order time for pre-orders. With none of these the order is created at
     * once and no analytics event is logged. Only the host is told; displayingType here is left
     * unchanged. It expects listener to be set.
     */
    private void getFullModeClickHandler() {
        MainMenuListener mainMenuListener;
        OrderEditState nextState;
        if (RequirementsManager.getInstance().hasRequirements()) {
            mainMenuListener = listener;
            nextState = OrderEditState.SELECTING_REQUIREMENTS;
        } else if (PaymentManager.getInstance().isPaymentSelectionAvailable()) {
            mainMenuListener = listener;
            nextState = OrderEditState.SELECTING_PAYMENT_OPTIONS;
        } else {
            if (!OrderManager.getInstance().isPreOrder()) {
                listener.onCreateOrder();
                return;
            }
            mainMenuListener = listener;
            nextState = OrderEditState.SELECTING_PRE_ORDER_TIME;
        }
        mainMenuListener.onDisplayingTypeChanged(nextState);
        logNextButtonClick();
    }

    /**
     * Error on the client info stream: it logs the error and re-enables crew type selection,
     * undoing onClientInfoReceived. The stream ends here.
     */
    private void onSubscriptionError(Throwable throwable) throws Exception {
        Logger.getInstance().logException(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * on_bonus_done is logged even without a host.
     */
    private void onBonusDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onBonusSelected();
        }
        logBonusDone();
    }

    /**
     * The payment tab shows only when payment selection is available and special transport mode is
     * off.
     */
    private boolean isPaymentOptionsVisible() {
        return PaymentManager.getInstance().isPaymentSelectionAvailable()
                && !SpecialTransportOrderManager.getInstance().isSpecialTransportMode();
    }

    /**
     * Captured once. While the stored value is 0 it reads the height again, so a refresh before
     * layout, which reads 0, simply retries on the next refresh.
     */
    private void rememberButtonsViewHeight() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = additionalButtons.getHeight();
        }
    }

    /**
     * Checks the token, the service area and order confirmation the same way
     * onMiddleScreenCreateOrderClick does. A selected crew type in a PARTNER or FRAME_PARTNER
     * group then sends the host to that state and logs an analytics event. Any other crew type, or
     * none, goes through getFullModeClickHandler.
     */
    private void onMiddleScreenNextClick(OrderManager orderManager, CrewManager crewManager, View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (!MapSettings.getInstance().isInServiceArea()) {
            footerButton.setClickListener(null);
            return;
        }
        if (orderManager.isConfirmationRequired() && orderManager.isConfirmationAvailable()) {
            listener.showOrderConfirmation();
            return;
        }
        if (listener != null) {
            CrewType selectedCrewType = crewManager.getSelectedCrewType();
            if (selectedCrewType != null) {
                CrewType.CrewGroupProperties properties = selectedCrewType.getGroupProperties();
                if (properties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onDisplayingTypeChanged(OrderEditState.PARTNER);
                    AnalyticsTracker.getInstance().logPartnerSelected();
                    return;
                }
                if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.onDisplayingTypeChanged(OrderEditState.FRAME_PARTNER);
                    AnalyticsTracker.getInstance().logFramePartnerSelected();
                    return;
                }
            }
            getFullModeClickHandler();
        }
    }

    /**
     * The requirements tab also holds the pre-order time, so it counts as available for pre-orders
     * that have no requirements. Special transport mode always hides it.
     */
    private boolean isRequirementsAvailable() {
        boolean hasRequirements = RequirementsManager.getInstance().hasRequirements();
        boolean isPreOrder = OrderManager.getInstance().isPreOrder();
        return (hasRequirements || isPreOrder) && !SpecialTransportOrderManager.getInstance().isSpecialTransportMode();
    }

    /**
     * True when CrewCache is disabled or reports invalid. The create-order handlers then call
     * prepareOrder before onCreateOrder.
     */
    private boolean isPaymentNotConfigured() {
        return !CrewCache.getInstance().isEnabled() || !CrewCache.getInstance().isValid();
    }

    /**
     * In full, unspecified and fast modes,
     * EDITING_ALL_ADDRESS breaks out to showAddressEditingLayout. Special transport mode never
     * reaches it.
     */
    private void updateViewsVisibility() {
        // The height is sampled before this refresh changes any visibility.
        rememberButtonsViewHeight();
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                // The middle screen hides the additional buttons and the requirements; payment
                // visibility follows isPaymentOptionsVisible.
                if (displayingType != OrderEditState.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    addAddressButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    // The footer separator is hidden only for BONUS_SELECT.
                    if (displayingType != OrderEditState.BONUS_SELECT) {
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        return;
                    }
                    footerButtonSeparator.setVisibility(View.INVISIBLE);
                    return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderEditState.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    addAddressButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    footerButtonSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case APP_IN_FAST_MODE:
                if (displayingType != OrderEditState.EDITING_ALL_ADDRESS) {
                    updatePaymentGroupVisibility();
                    // While editing, the additional buttons show. If useAnimation is set and the
                    // state is not SELECTING_CREW, the host animates them in once and the flag is
                    // cleared. When not editing, the host animates them out if the flag is set,
                    // and that path leaves the flag set.
                    if (OrderManager.getInstance().isEditingOrder()) {
                        if (useAnimation && displayingType != OrderEditState.SELECTING_CREW) {
                            useAnimation = false;
                            showAdditionalButtonsAnimated();
                        } else {
                            showAdditionalButtons();
                        }
                    } else if (useAnimation) {
                        hideAdditionalButtonsAnimated();
                    } else {
                        additionalButtons.setVisibility(View.GONE);
                    }
                    if (isRequirementsAvailable()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        tabsVerticalSeparator.setVisibility(View.GONE);
                    }
                    // tabsVerticalSeparator is written several times in this branch; only the last
                    // write counts, which makes it visible only when both the payment and
                    // requirements tabs show.
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    addAddressButton.setVisibility(View.GONE);
                    tabsLargeSeparator.setVisibility(View.VISIBLE);
                    tabsVerticalSeparator.setVisibility(View.VISIBLE);
                    if (displayingType != OrderEditState.BONUS_SELECT) {
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                    } else {
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                    }
                    if (isPaymentOptionsVisible() && isRequirementsAvailable()) {
                        tabsVerticalSeparator.setVisibility(View.VISIBLE);
                        return;
                    }
                    tabsVerticalSeparator.setVisibility(View.GONE);
                    return;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(View.GONE);
                tabsVerticalSeparator.setVisibility(View.GONE);
                // switches on the ordinal of OrderEditState
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        // Clears the flag before hiding, so the check after the switch does not
                        // hide again.
                        if (useAnimation) {
                            useAnimation = false;
                            hideAdditionalButtonsAnimated();
                        } else {
                            additionalButtons.setVisibility(View.GONE);
                        }
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentTypeSubtitle.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.VISIBLE);
                        additionalButtons.setVisibility(View.VISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        additionalButtons.setVisibility(View.INVISIBLE);
                        tabsLargeSeparator.setVisibility(View.VISIBLE);
                        footerButtonSeparator.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                // Any other special transport ordinal with the flag still set also animates the
                // buttons out, and clears the flag.
                if (useAnimation) {
                    useAnimation = false;
                    hideAdditionalButtonsAnimated();
                }
                // Returns so that special transport mode never reaches showAddressEditingLayout.
                return;
            default:
                return;
        }
        showAddressEditingLayout();
    }

    /**
     * Without a token, it opens authentication with the footer in progress. Otherwise it finishes
     * comment editing after the click and opens the order list through the host.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthManager.getInstance().hasStoredToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        commentEditText.post(() -> finishCommentEditing());
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.openMyOrders();
        }
    }

    private void logNextButtonClick() {
        AnalyticsTracker.getInstance().logEvent("on_next_btn_click", new Bundle());
    }

    /**
     * Only asks the host to hide the buttons, and only in fast mode; the view changes no
     * visibility itself.
     */
    private void hideAdditionalButtonsAnimated() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && orderManager.isFastMode()) {
            listener.onHideAdditionalButtons();
        }
    }

    /**
     * In the address editing layout, the only tab-area widgets left visible are the additional
     * buttons, the add-address button and the footer separator. Payment, requirements, pre-order
     * and flight texts are cleared as well as hidden. updateTabs runs updatePaymentType,
     * updatePreOrderTime and updateOrderNote after this, and they can set text or visibility
     * again.
     */
    private void showAddressEditingLayout() {
        additionalButtons.setVisibility(View.VISIBLE);
        addTechButton.setVisibility(View.GONE);
        addAddressButton.setVisibility(View.VISIBLE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsLargeSeparator.setVisibility(View.INVISIBLE);
        tabsVerticalSeparator.setVisibility(View.INVISIBLE);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Special transport mode needs both the mode flag and availability; otherwise the manager's
     * mode is switched off and the normal mode is derived. This must run before the tab and footer
     * updates in refreshView, because they read appMode.
     */
    private void updateAppModeFromOrder() {
        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        if (specialTransportOrderManager.isSpecialTransportMode() && specialTransportOrderManager.isSpecialTransportAvailable()) {
            specialTransportOrderManager.setSpecialTransportModeEnabled(true);
            gotoSpecialTransportModeWithResetState();
        } else {
            specialTransportOrderManager.setSpecialTransportModeEnabled(false);
            updateAppMode();
        }
    }

    /**
     * Fast-mode crew type confirm; same host call as onSpecialTransportCrewTypeClick.
     */
    private void onFastModeCrewTypeClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCrewTypeConfirmed();
        }
    }

    /**
     * Selection is enabled only for a group that passes ValidationUtils and has at least one crew
     * type. A null group or an empty list disables it.
     */
    private void updateCrewTypesEnabled(CrewTypeGroup crewTypeGroup) {
        boolean isValid = ValidationUtils.isValid(crewTypeGroup);
        boolean hasCrewTypes = crewTypeGroup != null && crewTypeGroup.getCrewTypes() != null
                && crewTypeGroup.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(isValid && hasCrewTypes);
    }

    /**
     * The comment field shows only on the final screen outside address editing, through
     * updateCommentField. Middle, fast and unspecified modes, and address editing, hide it with
     * GONE. In special transport mode the listed states hide it and other states leave it as it
     * was.
     */
    private void updateCommentVisibility() {
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderEditState.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                    return;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEditText.setVisibility(View.GONE);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        commentEditText.setVisibility(View.GONE);
    }

    private void onFastModeCommentDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCommentDone();
        }
    }

    /**
     * Clears the subtitle, then fills it by client type and payment type. Individuals see a type
     * label only for cashless payments. Entities see the account name for card or cash and a type
     * label for cashless. The final screen and special transport mode leave it empty, and with no
     * client info it is hidden. paymentType must not be null, since a switch on a null String
     * throws NullPointerException.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentTypeSubtitle.setText(null);
        if (clientInfo != null) {
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL:
                    switch (paymentType) {
                        case "card":
                            paymentTypeSubtitle.setText(null);
                            // Card payments by individuals hide the subtitle.
                            paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                            return;
                        case "cashless":
                        case "cashless_n_cash":
                            if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                    && !SpecialTransportOrderManager.getInstance().isSpecialTransportMode()
                                    && PaymentManager.getInstance().isPaymentSelectionAvailable()) {
                                // Made visible here, but setCacheLessPaymentOptionSubtitle writes
                                // text only outside address, comment, phone and special-transport
                                // adding states; in those states it stays visible but empty.
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                String subtitle = getContext().getString(R.string.activity_balance_item_client_type_individual);
                                setCacheLessPaymentOptionSubtitle(subtitle);
                            }
                            return;
                        // Cash and other types for individuals clear the text but leave the
                        // visibility as it was.
                        default:
                            return;
                    }
                case ENTITY:
                    if (!appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                            && !SpecialTransportOrderManager.getInstance().isSpecialTransportMode()) {
                        switch (paymentType) {
                            case "card":
                            case "cash":
                                setCacheLessPaymentOptionSubtitle(clientInfo.getAccountName());
                                return;
                            case "cashless":
                            case "cashless_n_cash":
                                String subtitle = getContext().getString(R.string.activity_balance_item_client_type_entity);
                                setCacheLessPaymentOptionSubtitle(subtitle);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
    }

    /**
     * The payment tab is enabled only with a valid cost estimate and with both payment methods and
     * payment settings ready.
     */
    private boolean shouldEnablePayment(CostEstimate costEstimate, boolean paymentMethodsReady, boolean paymentSettingsReady) {
        return ValidationUtils.isValid(costEstimate) && paymentMethodsReady && paymentSettingsReady;
    }

    private void onFastModePhoneDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onPhoneEntered();
        }
    }

    /**
     * The toggle target is fixed when the listener is bound. Bound while SELECTING_PAYMENT_OPTIONS
     * is open, a click closes it to NOTHING_SELECTED; bound in any other state, a click opens it.
     * Listeners are rebound on each refresh, so the target follows displayingType.
     */
    private View.OnClickListener getPaymentOptionsClickListener() {
        OrderEditState state = OrderEditState.SELECTING_PAYMENT_OPTIONS;
        return createTabClickListener(displayingType.equals(state) ? OrderEditState.NOTHING_SELECTED : state);
    }

    /**
     * Writes and shows the subtitle only when payment selection is available and no address,
     * comment, phone or special-transport adding panel is open; otherwise it changes nothing.
     */
    private void setCacheLessPaymentOptionSubtitle(String subtitle) {
        if (PaymentManager.getInstance().isPaymentSelectionAvailable()) {
            OrderEditState state = displayingType;
            if (state != OrderEditState.EDITING_ALL_ADDRESS && state != OrderEditState.ADDING_COMMENT
                    && state != OrderEditState.ADDING_PHONE && state != OrderEditState.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                paymentTypeSubtitle.setText(subtitle);
            }
        }
    }

    private void setCrewTypesSelectionEnabled(boolean enabled) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCrewTypesSelectionEnabled(enabled);
        }
    }

    private void setCurrentAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    /**
     * Scales the payment icon's height and width by 1.55 for the large layout, truncating to int.
     * Example: an icon_size of 40 px gives (int) 62.0 = 62 px wide. The small layout uses the
     * dimensions unscaled and the medium margin.
     */
    private void setImageLayout(boolean large) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (large ? 1.55F : 1.0F));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (large ? 1.55F : 1.0F));
        int topMarginRes = large ? R.dimen.payment_icon_top_margin : R.dimen.medium_margin;
        layoutParams.topMargin = (int) getResources().getDimension(topMarginRes);
        paymentOptionsIcon.setLayoutParams(layoutParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Tints the icon only for cash and cashless types, so card and gPay icons keep their own
     * colors. A disabled tab gets a null click listener and an enabled one gets a new toggle
     * listener. Payment settings and their type must not be null for the switch.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        String paymentType = PaymentManager.getInstance().getPaymentSettings().getPaymentType();
        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                GraphicsUtils.tintImageView(paymentOptionsIcon, color);
                break;
            default:
                break;
        }
        paymentOptionsTab.setOnClickListener(enabled ? getPaymentOptionsClickListener() : null);
    }

    /**
     * Tints the requirements icon grey or accent and binds or clears its toggle listener to match.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        GraphicsUtils.tintImageView(requirementsIcon, color);
        requirementsTab.setOnClickListener(enabled ? getRequirementsClickListener() : null);
    }

    /**
     * Needs a valid crew type group, requirement group and cost estimate, plus something to show:
     * available requirements, a pre-order, extra options or an enabled comment. Example: with
     * everything valid but only the comment enabled, the tab is still enabled.
     */
    private boolean shouldEnableRequirements(RequirementGroup requirementGroup, CrewTypeGroup crewTypeGroup,
            CostEstimate costEstimate) {
        boolean crewTypesValid = ValidationUtils.isValid(crewTypeGroup);
        boolean requirementsValid = ValidationUtils.isValid(requirementGroup);
        boolean estimateValid = ValidationUtils.isValid(costEstimate);
        boolean allValid = crewTypesValid && requirementsValid && estimateValid;
        boolean hasAvailableRequirements = RequirementsManager.getInstance().hasAvailableRequirements();
        boolean isPreOrder = OrderManager.getInstance().isPreOrder();
        boolean hasExtraOptions = OrderManager.getInstance().hasExtraOptions();
        boolean isCommentEnabled = OrderManager.getInstance().isCommentEnabled();
        return allValid && (hasAvailableRequirements || isPreOrder || hasExtraOptions || isCommentEnabled);
    }

    private View.OnClickListener getRequirementsClickListener() {
        OrderEditState state = OrderEditState.SELECTING_REQUIREMENTS;
        return createTabClickListener(displayingType.equals(state) ? OrderEditState.NOTHING_SELECTED : state);
    }

    /**
     * Order matters. Visibility comes first, then the text updaters that may override it, then tab
     * enabling, which rebinds the tab listeners and tells the host whether paging is allowed (only
     * when both tabs are enabled). The guideline is updated last.
     */
    private void updateTabs() {
        updateViewsVisibility();
        updatePaymentType();
        updateRequirementsCount();
        updatePreOrderTime();
        updateOrderNote();
        CrewTypeGroup crewTypeGroup = CrewManager.getInstance().getCrewTypeGroup();
        updateCrewTypesEnabled(crewTypeGroup);
        RequirementGroup requirementGroup = RequirementsManager.getInstance().getRequirementGroup();
        CostEstimate costEstimate = CostEstimateRepository.getInstance().getEstimate();
        boolean paymentEnabled = shouldEnablePayment(costEstimate, AppRepository.getInstance().isPaymentMethodsReady(),
                AppRepository.getInstance().isPaymentSettingsReady());
        setPaymentOptionsTabEnabled(paymentEnabled);
        boolean requirementsEnabled = shouldEnableRequirements(requirementGroup, crewTypeGroup, costEstimate);
        setRequirementsTabEnabled(requirementsEnabled);
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.setPagerState(paymentEnabled && requirementsEnabled);
        }
        updateGuideline();
    }

    private void onFastModeAddressesEditedClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onAddressesEdited();
            AnalyticsTracker.getInstance().logAllAddressesEdited();
        }
    }

    /**
     * Shows the flight number only for pre-orders outside special transport mode, with flight
     * numbers enabled and a non-empty number. Every other case clears and hides it.
     */
    private void updateOrderNote() {
        OrderManager orderManager = OrderManager.getInstance();
        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        if (orderManager.isFlightNumberEnabled() && orderManager.isPreOrder()
                && !specialTransportOrderManager.isSpecialTransportMode()) {
            Order2 order = orderManager.getOrder();
            String flightNumber;
            if (order != null) {
                flightNumber = order.getFlightNumber();
            } else {
                flightNumber = null;
            }
            if (!TextUtils.isEmpty(flightNumber)) {
                flightNumberText.setVisibility(View.VISIBLE);
                flightNumberText.setText(flightNumber);
                return;
            }
        }
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the icon, its background copy and the title for the current payment type. For a card
     * with no saved card, only the icon changes and the previous title stays. gPay returns early
     * with the large icon layout. Unknown types return without touching icons or layout. The
     * remaining types finish with the small layout.
     */
    private void updatePaymentType() {
        String paymentType = PaymentManager.getInstance().getPaymentSettings().getPaymentType();
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
        updatePaymentSubtitle(paymentType, clientInfo);
        switch (paymentType) {
            case "card": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                SavedCard card = PaymentManager.getInstance().getPaymentSettings().getSelectedCard();
                if (card != null) {
                    // isVisa is checked first; any other card that is not isMasterCard gets the
                    // generic bank card icon.
                    if (card.isVisa()) {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                        paymentOptionsIconBackground.setImageDrawable(
                                GraphicsUtils.getColorTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (!card.isMasterCard()) {
                        paymentOptionsIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_bank_card));
                        paymentOptionsIconBackground.setImageDrawable(
                                GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    } else {
                        paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentOptionsIconBackground.setImageDrawable(
                                GraphicsUtils.getColorTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    }
                    paymentTypeText.setText(card.getTitle());
                    setViewTopMargin(paymentTypeText, 0);
                    break;
                }
                paymentOptionsIcon.setImageDrawable(
                        GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                setViewTopMargin(paymentTypeText, 0);
                break;
            }
            case "cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentOptionsIconBackground.setImageDrawable(
                        GraphicsUtils.getColorTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.select_payment_options_cash);
                setViewTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                break;
            case "gPay": {
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");
                paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                Drawable drawable = GraphicsUtils.recolorDrawable(R.drawable.ic_google_pay_mark_800_gray,
                        R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentOptionsIconBackground.setImageDrawable(drawable);
                setViewTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                return;
            }
            case "cashless":
            case "cashless_n_cash":
                paymentOptionsIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                paymentOptionsIconBackground.setImageDrawable(
                        GraphicsUtils.getColorTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
                paymentOptionsIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_beznal));
                // Cashless titles use the account name, or the individual-client label when there
                // is no client info.
                if (clientInfo != null) {
                    paymentTypeText.setText(clientInfo.getAccountName());
                } else {
                    paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                }
                setViewTopMargin(paymentTypeText, 0);
                break;
            default:
                return;
        }
        setImageLayout(false);
    }

    /**
     * Asks the host to show the buttons only while editing or when the order has a destination;
     * the view's own visibility is not changed here.
     */
    private void showAdditionalButtonsAnimated() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (orderManager.isEditingOrder() || orderManager.hasDestination())) {
            listener.onShowAdditionalButtons();
        }
    }

    private void onFastModeCodeDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onCodeEntered();
        }
        logCodeDone();
    }

    /**
     * For pre-orders outside special transport mode, non-urgent orders show the formatted
     * pre-order date. Urgent ones hide the text, and clear it only when flight numbers are
     * enabled. Non-pre-orders clear and hide it. getOrder must not be null on the pre-order path.
     */
    private void updatePreOrderTime() {
        OrderManager orderManager = OrderManager.getInstance();
        SpecialTransportOrderManager specialTransportOrderManager = SpecialTransportOrderManager.getInstance();
        if (orderManager.isPreOrder() && !specialTransportOrderManager.isSpecialTransportMode()) {
            Order2 order = orderManager.getOrder();
            if (!order.isUrgent()) {
                Date date = order.getPreOrderDate();
                String dateText = DateFormatter.getInstance().formatDateTime(date);
                preOrderTimeText.setText(dateText);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                if (orderManager.isFlightNumberEnabled()) {
                    preOrderTimeText.setText(null);
                }
                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
            return;
        }
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
    }

    /**
     * The accent color when enabled, the platform darker grey when disabled.
     */
    private int getTabColor(boolean enabled) {
        int enabledColor = ContextCompat.getColor(getContext(), R.color.accent);
        int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return enabled ? enabledColor : disabledColor;
    }

    /**
     * Only fast mode shows a count: the size of getRequirements(crewType, true, false), so 3
     * entries show "3", hidden during address editing. An empty or null list hides and clears the
     * count, and with no selected crew type the count is left unchanged. Other modes hide the
     * requirements group and the count.
     */
    private void updateRequirementsCount() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(requirements.size()));
                    if (displayingType != OrderEditState.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The returned listener calls onTabSelected with the state fixed at creation.
     */
    private View.OnClickListener createTabClickListener(OrderEditState state) {
        return view -> onTabSelected(state, view);
    }

    private void onFastModeBonusDoneClick(View view) {
        MainMenuListener mainMenuListener = listener;
        if (mainMenuListener != null) {
            mainMenuListener.onBonusSelected();
        }
        logBonusDone();
    }

    /**
     * Sets the window soft input mode to 32 only when the view's context is an AppCompatActivity;
     * other contexts are left alone.
     */
    private void adjustSoftInputMode() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(32);
        }
    }

    /**
     * Inflates the layout into this view, then looks up the children before wiring them. Tabs and
     * crew type selection start disabled. Subscriptions start before the separators are looked up;
     * emissions before layout do not touch the views, because refreshView requires isViewLaidOut.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
        additionalButtons = findViewById(R.id.additional_buttons);
        initPaymentOptionsTab();
        initRequirementsTab();
        initCommentAndFooter();
        initAddTechButton();
        initAddAddressButton();
        setTabClickListeners();
        initCommentField();
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToUpdates();
        initSeparators();
    }

    /**
     * Animates tab backgrounds, text colors and icon alphas for the open tab. The selected tab's
     * background goes from the transparent-layer color to 16777215, the other tab's goes the
     * reverse way, and texts swap between the accent and secondary accent colors. The two
     * selection cases end by fading in highlightedIcon, the other tab's background icon. The
     * default case shows both normal icons and returns before that step.
     */
    private void updateTabColors() {
        int transparentLayerColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        ImageView highlightedIcon;
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewUtils.animateBackgroundColor(paymentOptionsTab, transparentLayerColor, 16777215);
                ViewUtils.animateBackgroundColor(requirementsTab, 16777215, transparentLayerColor);
                ViewUtils.animateTextColor(paymentTypeText, secondaryAccentColor, accentColor);
                ViewUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
                ViewUtils.animateTextColor(requirementsLabel, accentColor, secondaryAccentColor);
                ViewUtils.animateBackgroundColor(requirementsCountText, accentColor, secondaryAccentColor);
                ViewUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewUtils.animateAlpha(requirementsIcon, 0.0F);
                highlightedIcon = requirementsIconBackground;
                break;
            case SELECTING_REQUIREMENTS:
                ViewUtils.animateBackgroundColor(requirementsTab, transparentLayerColor, 16777215);
                ViewUtils.animateBackgroundColor(paymentOptionsTab, 16777215, transparentLayerColor);
                ViewUtils.animateTextColor(paymentTypeText, accentColor, secondaryAccentColor);
                ViewUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
                ViewUtils.animateTextColor(requirementsLabel, secondaryAccentColor, accentColor);
                ViewUtils.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);
                ViewUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewUtils.animateAlpha(requirementsIconBackground, 0.0F);
                ViewUtils.animateAlpha(paymentOptionsIcon, 0.0F);
                highlightedIcon = paymentOptionsIconBackground;
                break;
            default:
                ViewUtils.animateBackgroundColor(requirementsTab, transparentLayerColor, 16777215);
                ViewUtils.animateBackgroundColor(paymentOptionsTab, transparentLayerColor, 16777215);
                ViewUtils.animateTextColor(paymentTypeText, accentColor, secondaryAccentColor);
                ViewUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryAccentColor);
                ViewUtils.animateTextColor(requirementsLabel, accentColor, secondaryAccentColor);
                ViewUtils.animateBackgroundColor(requirementsCountText, secondaryAccentColor, accentColor);
                ViewUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewUtils.animateAlpha(requirementsIconBackground, 0.0F);
                return;
        }
        ViewUtils.animateAlpha(highlightedIcon, 1.0F);
    }

    /**
     * Hiding uses INVISIBLE, so the separator keeps its space.
     */
    void setFooterSeparatorVisible(boolean visible) {
        footerButtonSeparator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets the label in a fixed precedence. With no stored token it shows an auth-needed error
     * label. Outside the service area it shows an error label, with the button enabled only for
     * BONUS_SELECT and CODE_INPUT. Otherwise it shows the per-mode text. The non-error paths reset
     * enabled, in-progress and error state first, so earlier errors do not persist. It sets labels
     * only; updateFooterButton binds the matching handler.
     */
    void updateFooterButtonText() {
        boolean authorized = AuthManager.getInstance().hasStoredToken();
        if (!authorized) {
            footerButton.setErrorState(true);
            footerButton.setLabels(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.TextLayout.DOUBLE_LINE);
            footerButton.setFinalPrice(null);
            return;
        }
        if (!MapSettings.getInstance().isInServiceArea()) {
            footerButton.setErrorState(true);
            // Outside the service area, bonus and code entry can still be confirmed.
            footerButton.setEnabled(displayingType == OrderEditState.BONUS_SELECT || displayingType == OrderEditState.CODE_INPUT);
            footerButton.setLabels(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextLayout.DOUBLE_LINE);
            footerButton.setFinalPrice(null);
            return;
        }
        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // switches on the ordinal of OrderEditState
                switch (displayingType.ordinal()) {
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 1:
                        // Full mode before group confirmation offers next; otherwise it offers
                        // selecting the group.
                        if (OrderManager.getInstance().isFullMode() && !CrewManager.getInstance().isGroupConfirmed()) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        FooterButtonHelper.updateFullModeFooter(footerButton, displayingType, getContext());
                        // Returns so that any final price updateFullModeFooter wrote is kept;
                        // cases that break fall to setFinalPrice(null).
                        return;
                    case 13:
                    case 14:
                    case 15:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 17:
                        footerButton.setText(R.string.btm_to_site_txt);
                        break;
                    case 19:
                    case 20:
                        FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
                        return;
                    case 0:
                        FooterButtonHelper.updateFullModeFooter(footerButton, displayingType, getContext());
                        break;
                    default:
                        return;
                }
                footerButton.setFinalPrice(null);
                return;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                OrderManager orderManager = OrderManager.getInstance();
                // Same history-count test as in updateFooterButton; keep the two identical so the
                // label and handler match.
                if (orderManager.getHistoryCount() < orderManager.getMaxOrdersCount()
                        && (orderManager.isMultipleOrdersAllowed() || orderManager.getHistoryCount() != 1)) {
                    // switches on the ordinal of OrderEditState
                    switch (displayingType.ordinal()) {
                        case 16:
                            footerButton.setText(R.string.create_order_btn_text);
                            footerButton.setFinalPrice(null);
                            return;
                        case 1:
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                            footerButton.setFinalPrice(null);
                            return;
                        case 2:
                        case 3:
                        case 4:
                            FooterButtonHelper.updateFinalModeFooter(footerButton, displayingType, getContext());
                            return;
                        case 13:
                        case 14:
                        case 15:
                            footerButton.setText(R.string.fragment_referral_code_checked_button);
                            footerButton.setFinalPrice(null);
                            return;
                        case 19:
                        case 20:
                            FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
                            return;
                        case 0:
                            FooterButtonHelper.updateFinalModeFooter(footerButton, displayingType, getContext());
                            return;
                        default:
                            return;
                    }
                }
                // Order limit reached: the footer offers my orders, matching the handler
                // updateFooterButton binds.
                footerButton.setText(R.string.main_activity_to_my_orders_btn);
                return;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setFinalPrice(null);
                // switches on the ordinal of OrderEditState
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        return;
                    case 0:
                    // Same condition as onSpecialTransportRequestClick: with transport selection
                    // disabled and none available, the button creates the order directly, so its
                    // label says so.
                    case 6: {
                        OrderDetails details = SpecialTransportOrderManager.getInstance().getOrderDetails();
                        if (details != null && !details.isTransportSelectionEnabled() && details.getAvailableTransport().isEmpty()) {
                            footerButton.setText(R.string.special_transport_create_order);
                            return;
                        }
                        footerButton.setText(R.string.button_next);
                        return;
                    }
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        return;
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        return;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        return;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        return;
                    default:
                        return;
                }
            // Before any cost estimate exists the footer offers the find-crew action;
            // updateFooterButton binds no new handler in this mode.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                return;
            default:
                return;
        }
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    /**
     * Reports 0 in special transport mode. Otherwise it reports the captured height, which is also
     * 0 until first measured.
     */
    public int getButtonsViewHeight() {
        if (!SpecialTransportOrderManager.getInstance().isSpecialTransportMode()) {
            return buttonsViewHeight;
        }
        return 0;
    }

    /**
     * The full update pipeline, skipped entirely until isViewLaidOut is true. The mode is computed
     * first because every later step reads appMode; tabs come before the footer, and
     * updateTabColors runs last.
     */
    @Override
    public void refreshView() {
        if (isViewLaidOut()) {
            MainMenuListener mainMenuListener = listener;
            if (mainMenuListener != null) {
                mainMenuListener.onBeforeRefresh();
            }
            updateAppModeFromOrder();
            updateTabs();
            updateCommentVisibility();
            updateFooterButton();
            updateTabColors();
        }
    }

    /**
     * Public alias used by the click handlers and subscriptions.
     */
    public void refresh() {
        refreshView();
    }

    /**
     * Changes the footer only while BONUS_SELECT or CODE_INPUT is showing.
     */
    public void updateFooterButtonState() {
        FooterButtonHelper.updateBonusFooter(footerButton, displayingType);
    }

    /**
     * clear disposes the held subscriptions but leaves the container usable. Call it when the view
     * is torn down so the singleton streams stop refreshing it.
     */
    public void disposeSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
    }

    public void logBonusDone() {
        AnalyticsTracker.getInstance().logEvent("on_bonus_done", new Bundle());
    }

    public void logCodeDone() {
        AnalyticsTracker.getInstance().logEvent("on_code_done", new Bundle());
    }

    /**
     * Clears focus from the activity's decor view when the context is an AppCompatActivity, then
     * from the comment field itself.
     */
    public void clearCommentFocus() {
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).getWindow().getDecorView().clearFocus();
        }
        commentEditText.clearFocus();
    }

    /**
     * Lighter than refresh: it relabels the footer but keeps its click handler. It is skipped in
     * special transport mode, when there is no source and none pending, and before layout.
     */
    public void refreshFooterIfNeeded() {
        if (SpecialTransportOrderManager.getInstance().isSpecialTransportMode()) {
            return;
        }
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getSourceAddress() == null && !orderManager.isSourceAddressPending()) {
            return;
        }
        if (isViewLaidOut()) {
            updateFooterButtonText();
        }
    }

    /**
     * Stores only; it neither refreshes nor notifies the host.
     */
    public void setDisplayingType(OrderEditState displayingType) {
        this.displayingType = displayingType;
    }

    public void setFooterButtonState(boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
    }

    /**
     * Replaces any earlier host; handlers read the field at click time.
     */
    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    /**
     * A disabled tab takes no clicks, whatever handler updateTabs has bound to it.
     */
    public void setTabsEnabled(boolean enabled) {
        paymentOptionsTab.setEnabled(enabled);
        requirementsTab.setEnabled(enabled);
    }

    /**
     * Read and cleared by updateViewsVisibility on a later refresh.
     */
    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * The progress indicator is left alone while an order is being created. When ready, the footer
     * is relabelled and rebound; when not ready, progress is shown and the old handler is kept.
     */
    public void setFooterButtonReady(boolean ready) {
        if (!OrderManager.getInstance().isOrderCreating()) {
            footerButton.setInProgress(!ready);
        }
        if (ready) {
            updateFooterButton();
        }
    }
}
