/*
 * Shows a row of up to three tabs (payment method, requirements and pre-order time) in a
 * ConstraintLayout that the constructor inflates once. refreshView, reached through refresh, reads
 * availability from the PaymentManager, RequirementsManager and OrderManager singletons. It then
 * moves two guidelines and sets group visibility, applies the height limit, and fills each tab's
 * icons, labels and counter. setSelectedTab and resetTabs turn a tab index into a TabViews
 * ordering with the chosen tab first, and applyTabColors highlights that tab and dims the other
 * two. Taps on the three tab areas go to the TabClickListener given to setListener, and a height
 * passed to setHeight takes effect on the next refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.client.ClientInfoProvider;
import ru.zenrenix.taxophone.client.info.ClientInfo;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.core.settings.DisplaySettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.animation.ViewUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class MainMenuPaymentView
        extends BaseViewSwapLayout
        implements View.OnClickListener {

    private ConstraintLayout rootLayout;
    private ImageView paymentTypeIcon;
    private ImageView paymentTypeIconUnselected;
    private TextView paymentTypeName;
    private TextView paymentTypeSubtitle;
    private Group paymentGroup;
    private View paymentTypeTabView;
    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;
    private TextView requirementsCounter;
    private TextView requirementsLabel;
    private View requirementsTabView;
    private Group requirementsGroup;
    private ImageView preOrderTimeIcon;
    private ImageView preOrderTimeIconUnselected;
    private TextView preOrderLabel;
    private TextView dateTime;
    private TextView flightNumber;
    private View preOrderTimeTabView;
    private Group preOrderTimeGroup;
    /**
     * Stays null until setListener is called; while null, onClick drops every tap.
     */
    private TabClickListener listener;
    /**
     * Minimum height in pixels stored by setHeight and enforced by applyHeightLimit; the default
     * of 0 means no limit.
     */
    private int heightLimit;

    public MainMenuPaymentView(Context context) {
        super(context);

        inflateLayout();
    }

    /**
     * Builds the ordering applyTabColors expects, with the tab to highlight in the first slot. 1
     * puts payment first and 2 puts pre-order first; any other value, including 0, puts
     * requirements first. When pre-order is unavailable, all of its slots are null, so the
     * non-animated path skips them. With tab 2 that means the first slots are null and no tab gets
     * the highlighted style.
     */
    private TabViews getTabViewsBySelectedTab(int tab)
    {
        // Read on every call, so the slots follow the current pre-order availability rather than
        // the state at construction.
        boolean showPreOrder = OrderManager.getInstance().isPreOrderAvailable();
        switch (tab)
        {
        case 1:
            return new TabViews(
                    paymentTypeTabView,
                    requirementsTabView,
                    showPreOrder ? preOrderTimeTabView : null,
                    paymentTypeName,
                    requirementsLabel,
                    showPreOrder ? preOrderLabel : null,
                    paymentTypeIcon,
                    requirementsIcon,
                    showPreOrder ? preOrderTimeIcon : null,
                    paymentTypeIconUnselected,
                    requirementsIconUnselected,
                    showPreOrder ? preOrderTimeIconUnselected : null);
        case 2:
            return new TabViews(
                    showPreOrder ? preOrderTimeTabView : null,
                    requirementsTabView,
                    paymentTypeTabView,
                    showPreOrder ? preOrderLabel : null,
                    requirementsLabel,
                    paymentTypeName,
                    showPreOrder ? preOrderTimeIcon : null,
                    paymentTypeIcon,
                    requirementsIcon,
                    showPreOrder ? preOrderTimeIconUnselected : null,
                    paymentTypeIconUnselected,
                    requirementsIconUnselected);
        default:
            return new TabViews(
                    requirementsTabView,
                    paymentTypeTabView,
                    showPreOrder ? preOrderTimeTabView : null,
                    requirementsLabel,
                    paymentTypeName,
                    showPreOrder ? preOrderLabel : null,
                    requirementsIcon,
                    paymentTypeIcon,
                    showPreOrder ? preOrderTimeIcon : null,
                    requirementsIconUnselected,
                    paymentTypeIconUnselected,
                    showPreOrder ? preOrderTimeIconUnselected : null);
        }
    }

    private void inflateLayout() {
        // attachToRoot is true, so the inflated views become children of this layout and every
        // lookup below searches this view's tree.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);

        rootLayout = rootView.findViewById(R.id.root);

        paymentTypeIcon = rootView.findViewById(R.id.payment_type_icon);
        paymentTypeIconUnselected = rootView.findViewById(R.id.payment_type_icon_unselected);
        paymentTypeName = rootView.findViewById(R.id.payment_type_name);
        paymentTypeSubtitle = rootView.findViewById(R.id.payment_type_subtitle);
        paymentTypeTabView = rootView.findViewById(R.id.payment_type_tab_view);
        // Each of the three tab areas uses this view as its click handler, and onClick tells them
        // apart by view id.
        paymentTypeTabView.setOnClickListener(this);
        paymentGroup = rootView.findViewById(R.id.payment_group);

        requirementsIcon = rootView.findViewById(R.id.requirements_icon);
        // The requirement icons are set here and again in updateRequirementsTab, which also clears
        // them when requirements are unavailable.
        requirementsIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_requirements));
        requirementsIconUnselected = rootView.findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsCounter = rootView.findViewById(R.id.requirements_counter);
        requirementsLabel = rootView.findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTabView = rootView.findViewById(R.id.requirements_tab_view);
        requirementsTabView.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderTimeIcon = rootView.findViewById(R.id.pre_order_time_icon);
        preOrderTimeIconUnselected = rootView.findViewById(R.id.pre_order_time_icon_unselected);

        // The pre-order icons are loaded only here, at construction; no refresh step sets them.
        if (OrderManager.getInstance().isPreOrderAvailable()) {
            preOrderTimeIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_pre_order));
            preOrderTimeIconUnselected.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
        }

        preOrderLabel = rootView.findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        dateTime = rootView.findViewById(R.id.date_time);
        flightNumber = rootView.findViewById(R.id.flight_number);

        preOrderTimeTabView = rootView.findViewById(R.id.pre_order_time_tab_view);
        preOrderTimeTabView.setOnClickListener(this);
        preOrderTimeGroup = rootView.findViewById(R.id.pre_order_time_group);
    }

    /**
     * Positions two percentage guidelines that bound the tab columns, based on which features are
     * available. With all three, the guidelines sit at 0.333 and 0.666 for equal thirds. With
     * payment and requirements, they sit at 0.5 and 1, which gives the third column no width and
     * makes pre-order INVISIBLE. With requirements and pre-order, both sit at 0.5 and payment is
     * GONE. With payment and pre-order, they sit at 0 and 0.5 and requirements is INVISIBLE. With
     * fewer than two features, every group is GONE.
     */
    private void updateGuidelines() {
        ConstraintSet set = new ConstraintSet();

        boolean isShowPayment = PaymentManager.getInstance().isPaymentAvailable();
        boolean isShowRequirements = RequirementsManager.getInstance().isRequirementsAvailable();
        boolean isShowPreOrderTime = OrderManager.getInstance().isPreOrderAvailable();

        // Cloning copies the layout's current constraints, so only the two guideline percentages
        // change when the set is applied back.
        set.clone(this.rootLayout);
        if (isShowPayment && isShowRequirements && isShowPreOrderTime) {
            set.setGuidelinePercent(R.id.guideline_0, 0.333f);
            set.setGuidelinePercent(R.id.guideline_1, 0.666f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isShowRequirements && isShowPayment) {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 1f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.INVISIBLE);
        } else if (isShowRequirements && isShowPreOrderTime) {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else if (isShowPayment && isShowPreOrderTime) {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);
            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderTimeGroup.setVisibility(View.VISIBLE);
        } else {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.1f);
            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);
            preOrderTimeGroup.setVisibility(View.GONE);
        }
        set.applyTo(this.rootLayout);
        // Applying the set updates the constraints, and the layout request makes the new guideline
        // positions take effect.
        requestLayout();
    }

    /**
     * When payment details are not hidden, this shows the title of the first saved card whose id
     * the payment options mark as selected, and clears and hides the subtitle. If no card matches,
     * or the details are hidden, the name and subtitle keep whatever they held before.
     */
    private void showSelectedCardName() {
        if (!DisplaySettings.getInstance().isPaymentDetailsHidden()) {
            for (SavedCard savedCard : PaymentManager.getInstance().getSavedCards()) {
                if (PaymentManager.getInstance().getPaymentOptions().isCardSelected(savedCard.getId())) {
                    paymentTypeName.setText(savedCard.getTitle());
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                    break;
                }
            }
        }
    }

    /**
     * Recolors the counter's existing background to the accent color in place, which keeps its
     * shape. Only ColorDrawable and GradientDrawable backgrounds are recolored; any other
     * background type is left as it is.
     */
    private void setRequirementCounterColor() {
        int color = ContextCompat.getColor(getContext(), R.color.accent);
        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable bgDrawable = (ColorDrawable) requirementsCounter.getBackground();
            if (bgDrawable != null) {
                bgDrawable.setColor(color);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) requirementsCounter.getBackground();
            if (gradientDrawable != null) {
                gradientDrawable.setColor(color);
            }
        }
    }

    /**
     * Styles the first slot as selected: transparent background, accent label, selected icon fully
     * opaque and unselected icon hidden. The second and third slots get the tabs_transparent_layer
     * background, a secondary-color label, a hidden selected icon and an opaque unselected icon.
     * Each tab stacks two icons, so swapping their alphas switches between the two looks. The
     * animated path hands from and to colors to ViewUtils; the direct path sets the end values and
     * skips null slots.
     */
    private void applyTabColors(TabViews tabs, boolean isAnimate) {
        int defaultColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.accent);
        int textColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        // The unselected icons' alphas are set at once, even when isAnimate is true; only the
        // selected icons fade.
        if (tabs.firstIconUnselected != null) {
            tabs.firstIconUnselected.setAlpha(0.0f);
        }
        if (tabs.secondIconUnselected != null) {
            tabs.secondIconUnselected.setAlpha(1.0f);
        }
        if (tabs.thirdIconUnselected != null) {
            tabs.thirdIconUnselected.setAlpha(1.0f);
        }
        // 0x00FFFFFF is fully transparent white
        if (isAnimate) {
            ViewUtils.animateBackgroundColor(tabs.firstTab, defaultColor, 0x00FFFFFF);
            ViewUtils.animateTextColor(tabs.firstLabel, textColor, selectedColor);
            ViewUtils.animateAlpha(tabs.firstIcon, 1.0f);
        } else {
            if (tabs.firstTab != null) {
                tabs.firstTab.setBackgroundColor(0x00FFFFFF);
            }
            if (tabs.firstLabel != null) {
                tabs.firstLabel.setTextColor(selectedColor);
            }
            if (tabs.firstIcon != null) {
                tabs.firstIcon.setAlpha(1.0f);
            }
        }
        if (isAnimate) {
            ViewUtils.animateBackgroundColor(tabs.secondTab, 0x00FFFFFF, defaultColor);
            ViewUtils.animateTextColor(tabs.secondLabel, selectedColor, textColor);
            ViewUtils.animateAlpha(tabs.secondIcon, 0.0f);
        } else {
            if (tabs.secondTab != null) {
                tabs.secondTab.setBackgroundColor(defaultColor);
            }
            if (tabs.secondLabel != null) {
                tabs.secondLabel.setTextColor(textColor);
            }
            if (tabs.secondIcon != null) {
                tabs.secondIcon.setAlpha(0.0f);
            }
        }
        if (isAnimate) {
            ViewUtils.animateBackgroundColor(tabs.thirdTab, 0x00FFFFFF, defaultColor);
            ViewUtils.animateTextColor(tabs.thirdLabel, selectedColor, textColor);
            ViewUtils.animateAlpha(tabs.thirdIcon, 0.0f);
        } else {
            if (tabs.thirdTab != null) {
                tabs.thirdTab.setBackgroundColor(defaultColor);
            }
            if (tabs.thirdLabel != null) {
                tabs.thirdLabel.setTextColor(textColor);
            }
            if (tabs.thirdIcon != null) {
                tabs.thirdIcon.setAlpha(0.0f);
            }
        }
        // The counter badge takes the accent color only when the requirements tab is the one
        // selected, matched by view id. This color change is animated even when isAnimate is
        // false.
        View selectedTab = tabs.firstTab;
        if (selectedTab != null) {
            if (selectedTab.getId() == requirementsTabView.getId()) {
                ViewUtils.animateBackgroundColor(requirementsCounter, textColor, selectedColor);
            } else {
                ViewUtils.animateBackgroundColor(requirementsCounter, selectedColor, textColor);
            }
        }
    }

    /**
     * Payment marks that need more room get a 1.4x icon and a smaller top margin; for example, an
     * icon_size of 50 px becomes 70 px square. Only the selected icon's layout params are changed;
     * the unselected icon just gets a layout request.
     */
    private void setImageLayout(boolean isIconExt) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentTypeIcon.getLayoutParams();
        layoutParams.height = (int) (getResources().getDimension(R.dimen.icon_size) * (isIconExt ? 1.4f : 1.0));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (isIconExt ? 1.4f : 1.0));
        layoutParams.topMargin = (int) getResources().getDimension(isIconExt ? R.dimen.small_margin : R.dimen.medium_margin);
        paymentTypeIcon.setLayoutParams(layoutParams);
        paymentTypeIcon.requestLayout();
        paymentTypeIconUnselected.requestLayout();
    }

    /**
     * Only ever raises the height: it returns when the limit is 0 or the view is already at least
     * that tall. For example, a height of 120 with a limit of 160 sets the layout height to 160.
     * Before the first layout pass getHeight() returns 0, so any nonzero limit is applied. Without
     * layout params, which happens before the view is added to a parent, nothing changes.
     */
    private void applyHeightLimit() {
        if (getHeight() >= this.heightLimit || this.heightLimit == 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = this.heightLimit;
            setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    /**
     * Fills the payment tab from the current payment type string only when payments are available
     * and at least two tabs exist. Each known type sets the icon pair, icon size, name, subtitle
     * and scale type, then returns. getPaymentType() must not return null here, because a switch
     * on a null String throws NullPointerException.
     */
    private void updatePaymentTab() {
        String paymentType;
        if (PaymentManager.getInstance().isPaymentAvailable() && !hasFewerThanTwoTabs()) {
            paymentGroup.setVisibility(View.VISIBLE);
            paymentType = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
            ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
            switch (paymentType) {
            // The name is always the cash string; only ENTITY clients also get their name shown as
            // a visible subtitle.
            case "cash":
                setImageLayout(false);
                paymentTypeIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_cash_small));
                paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                paymentTypeName.setText(R.string.select_payment_options_cash);
                paymentTypeSubtitle.setText(null);
                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                if (clientInfo != null) {
                    switch (clientInfo.getType()) {
                    case ENTITY:
                        paymentTypeName.setText(R.string.select_payment_options_cash);
                        paymentTypeSubtitle.setText(clientInfo.getName());
                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                        break;
                    default:
                        paymentTypeName.setText(R.string.select_payment_options_cash);
                        paymentTypeSubtitle.setText(null);
                        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                        break;
                    }
                } else {
                    paymentTypeName.setText(R.string.select_payment_options_cash);
                    paymentTypeSubtitle.setText(null);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                }
                // CENTER draws the icons at their own size with no scaling.
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                return;
            // The icon comes from the selected card's brand: Visa, Mastercard, or a generic bank
            // card for other brands or when no card is selected. ENTITY clients see the card
            // title, if a card is selected, and their name as the subtitle; everyone else goes
            // through showSelectedCardName.
            case "card":
                setImageLayout(false);
                SavedCard savedCard = PaymentManager.getInstance().getPaymentOptions().findSelectedCard();
                if (savedCard != null) {
                    if (savedCard.isVisa()) {
                        paymentTypeIcon.setImageResource(R.drawable.ic_visa);
                        paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (savedCard.isMasterCard()) {
                        paymentTypeIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else {
                        paymentTypeIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_bank_card));
                        paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }
                } else {
                    paymentTypeIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_bank_card));
                    paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }
                if (clientInfo != null) {
                    switch (clientInfo.getType()) {
                    case ENTITY:
                        if (savedCard != null) {
                            paymentTypeName.setText(savedCard.getTitle());
                        }
                        paymentTypeSubtitle.setText(clientInfo.getName());
                        paymentTypeSubtitle.setVisibility(View.VISIBLE);
                        break;
                    default:
                        showSelectedCardName();
                        break;
                    }
                } else {
                    showSelectedCardName();
                }
                // Runs after the client branch, so hidden payment details override the ENTITY
                // subtitle set above.
                if (DisplaySettings.getInstance().isPaymentDetailsHidden()) {
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setText(null);
                }
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return;
            // Both cashless types share one display: the client's name as the title and the client
            // type as the subtitle. Without client info, the title is the individual label and the
            // subtitle is left untouched.
            case "cashless":
            case "cashless_n_cash":
                setImageLayout(false);
                paymentTypeIcon.setImageDrawable(GraphicsUtils.getAccentDrawable(R.drawable.ic_beznal));
                paymentTypeIconUnselected.setImageDrawable(GraphicsUtils.getColorTintedDrawable(R.drawable.ic_beznal, R.color.secondary_accent_color));
                if (clientInfo != null) {
                    paymentTypeName.setText(clientInfo.getName());
                    paymentTypeSubtitle.setVisibility(View.VISIBLE);
                    switch (clientInfo.getType()) {
                    case ENTITY:
                        paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_entity);
                        break;
                    default:
                        paymentTypeSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                        break;
                    }
                } else {
                    paymentTypeName.setText(R.string.activity_balance_item_client_type_individual);
                }
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                return;
            // Uses the enlarged icon layout, and builds the unselected icon by recoloring the same
            // mark with GraphicsUtils.recolorDrawable.
            case "gPay":
                setImageLayout(true);
                paymentTypeIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                Drawable icon = GraphicsUtils.recolorDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentTypeIconUnselected.setImageDrawable(icon);
                paymentTypeName.setText("Google Pay");
                paymentTypeSubtitle.setText(null);
                paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                paymentTypeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return;
            // An unrecognized payment type changes nothing, so the group stays visible with its
            // previous contents.
            default:
            }
        } else {
            // Clears the contents as well as hiding the group, so stale values do not reappear if
            // the group is shown again.
            paymentTypeIcon.setImageDrawable(null);
            paymentTypeIconUnselected.setImageDrawable(null);
            paymentTypeName.setText(null);
            paymentTypeSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows how many requirements getRequirements returns for the selected crew type; for example,
     * a list of 3 puts "3" in the badge. A null or empty list hides and clears the counter. With
     * no crew type selected, the counter is left as it was. Unavailable requirements, or fewer
     * than two tabs, clear the label, icons and counter and make the group INVISIBLE.
     */
    private void updateRequirementsTab() {
        if (RequirementsManager.getInstance().isRequirementsAvailable() && !hasFewerThanTwoTabs()) {
            requirementsLabel.setText(R.string.requirements_views_list_title);
            requirementsIcon.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.ic_requirements));
            requirementsIconUnselected.setImageDrawable(GraphicsUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
            requirementsGroup.setVisibility(View.VISIBLE);
            CrewType crewType = CrewManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCounter.setText(String.valueOf(requirements.size()));
                    // The accent background is applied again each time the counter is shown.
                    setRequirementCounterColor();
                    requirementsCounter.setVisibility(View.VISIBLE);
                    return;
                }
                requirementsCounter.setVisibility(View.INVISIBLE);
                requirementsCounter.setText(null);
                return;
            }
            return;
        }
        requirementsCounter.setText(null);
        requirementsLabel.setText(null);
        requirementsIcon.setImageDrawable(null);
        requirementsIconUnselected.setImageDrawable(null);
        requirementsGroup.setVisibility(View.INVISIBLE);
        requirementsCounter.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the formatted order date when the order is not set for the current time, and clears
     * the date and flight number when it is. The order from getOrder() is dereferenced without a
     * null check, so it must be present whenever pre-order is available. In the unavailable branch
     * the flight number text is cleared, but its visibility is not changed here.
     */
    private void updatePreOrderTab() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreOrderAvailable() && !hasFewerThanTwoTabs()) {
            preOrderLabel.setText(R.string.requirements_views_pre_order_time);
            Order2 order = orderManager.getOrder();
            if (!order.isCurrentTime()) {
                Date orderDate = order.getDate();
                String dateString = DateFormatter.getInstance().format(orderDate);
                dateTime.setText(dateString);
                dateTime.setVisibility(View.VISIBLE);
                // The flight number is shown only when the feature is available and the order has
                // one; otherwise the flight number view is cleared and hidden.
                if (orderManager.isFlightNumberAvailable() && !TextUtils.isEmpty(order.getFlightNumber())) {
                    flightNumber.setText(order.getFlightNumber());
                    flightNumber.setVisibility(View.VISIBLE);
                } else {
                    flightNumber.setText(null);
                    flightNumber.setVisibility(View.INVISIBLE);
                }
            } else {
                dateTime.setText(null);
                dateTime.setVisibility(View.INVISIBLE);
                flightNumber.setText(null);
                flightNumber.setVisibility(View.INVISIBLE);
            }
            return;
        }
        dateTime.setText(null);
        flightNumber.setText(null);
        preOrderLabel.setText(null);
        dateTime.setVisibility(View.INVISIBLE);
        preOrderTimeGroup.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void refreshView() {
        if (isShown()) {
            updateGuidelines();
            applyHeightLimit();
            updatePaymentTab();
            updateRequirementsTab();
            updatePreOrderTab();
        }
    }

    /**
     * Returns true when at least two of the three features are available. The pairwise checks give
     * the same result as the negation of hasFewerThanTwoTabs.
     */
    public boolean hasMultipleTabs() {
        boolean isShowPayments = PaymentManager.getInstance().isPaymentAvailable();
        boolean isShowRequirements = RequirementsManager.getInstance().isRequirementsAvailable();
        boolean isShowPreOrderTime = OrderManager.getInstance().isPreOrderAvailable();
        if (isShowPayments && isShowRequirements && isShowPreOrderTime) {
            return true;
        }
        if (isShowPayments && isShowRequirements) {
            return true;
        }
        if (isShowRequirements && isShowPreOrderTime) {
            return true;
        }
        return isShowPayments && isShowPreOrderTime;
    }

    /**
     * Counts the available features; for example, payment plus pre-order gives 2, so the result is
     * false. Each tab updater checks this value before filling its tab.
     */
    public boolean hasFewerThanTwoTabs() {
        int availableElementCount = 0;
        if (PaymentManager.getInstance().isPaymentAvailable()) {
            availableElementCount = 0 + 1;
        }
        if (RequirementsManager.getInstance().isRequirementsAvailable()) {
            availableElementCount++;
        }
        if (OrderManager.getInstance().isPreOrderAvailable()) {
            availableElementCount++;
        }
        return availableElementCount < 2;
    }

    /**
     * Public entry point to refreshView; it does nothing while the view is not shown.
     */
    public void refresh() {
        refreshView();
    }

    /**
     * The tabs row is left out when fewer than two tabs are available.
     */
    public boolean isHiddenTab() {
        return hasFewerThanTwoTabs();
    }

    /**
     * Applies ViewUtils.animateLayoutChanges to the root layout, which is the layout whose
     * guidelines updateGuidelines moves.
     */
    public void animateLayout() {
        ViewUtils.animateLayoutChanges(rootLayout);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.payment_type_tab_view:
            if (this.listener != null) {
                this.listener.onPaymentClick();
                break;
            }
            break;
        case R.id.pre_order_time_tab_view:
            if (this.listener != null) {
                this.listener.onPreOrderClick();
                break;
            }
            break;
        case R.id.requirements_tab_view:
            if (this.listener != null) {
                this.listener.onRequirementsClick();
                break;
            }
            break;
        }
    }

    /**
     * Selects the payment ordering without animation, so the colors change at once.
     */
    public void resetTabs() {
        applyTabColors(getTabViewsBySelectedTab(1), false);
    }

    /**
     * Only stores the value; it is applied on the next refreshView through applyHeightLimit.
     */
    public void setHeight(int height) {
        this.heightLimit = height;
    }

    public void setListener(TabClickListener tabListener) {
        this.listener = tabListener;
    }

    /**
     * Index 0 means requirements, 1 payment and 2 pre-order, and the change is animated. Index 0
     * falls back to payment when requirements are unavailable, and does nothing when neither is
     * available. Index 1 falls back to the pre-order ordering when payment is unavailable. Index 2
     * without pre-order, or any other index, leaves the tabs unchanged.
     */
    public void setSelectedTab(int tab) {
        boolean isShowPayments = PaymentManager.getInstance().isPaymentAvailable();
        boolean isShowRequirements = RequirementsManager.getInstance().isRequirementsAvailable();
        boolean isShowPreOrderTime = OrderManager.getInstance().isPreOrderAvailable();
        TabViews tabViews = null;

        switch (tab) {
        case 0:
            if (isShowRequirements) {
                tabViews = getTabViewsBySelectedTab(0);
            } else if (isShowPayments) {
                tabViews = getTabViewsBySelectedTab(1);
            }
            break;
        case 1:
            if (isShowPayments) {
                tabViews = getTabViewsBySelectedTab(1);
            } else {
                tabViews = getTabViewsBySelectedTab(2);
            }
            break;
        case 2:
            if (isShowPreOrderTime) {
                tabViews = getTabViewsBySelectedTab(2);
            } else {
                return;
            }
            break;
        }
        if (tabViews == null) {
            return;
        }

        applyTabColors(tabViews, true);
    }

    /**
     * Callbacks for taps on each tab area, delivered through onClick.
     */
    public interface TabClickListener {
        void onPaymentClick();

        void onPreOrderClick();

        void onRequirementsClick();
    }

    /**
     * Holds the tab views in display-role order: the first slot is styled as selected, the second
     * and third as unselected. Pre-order slots are null when that feature is unavailable.
     */
    private static class TabViews {
        View firstTab;
        View secondTab;
        View thirdTab;
        TextView firstLabel;
        TextView secondLabel;
        TextView thirdLabel;
        ImageView firstIcon;
        ImageView secondIcon;
        ImageView thirdIcon;
        ImageView firstIconUnselected;
        ImageView secondIconUnselected;
        ImageView thirdIconUnselected;

        TabViews(View firstTab,
                View secondTab,
                View thirdTab,
                TextView firstLabel,
                TextView secondLabel,
                TextView thirdLabel,
                ImageView firstIcon,
                ImageView secondIcon,
                ImageView thirdIcon,
                ImageView firstIconUnselected,
                ImageView secondIconUnselected,
                ImageView thirdIconUnselected) {
            this.firstTab = firstTab;
            this.secondTab = secondTab;
            this.thirdTab = thirdTab;
            this.firstLabel = firstLabel;
            this.secondLabel = secondLabel;
            this.thirdLabel = thirdLabel;
            this.firstIcon = firstIcon;
            this.secondIcon = secondIcon;
            this.thirdIcon = thirdIcon;
            this.firstIconUnselected = firstIconUnselected;
            this.secondIconUnselected = secondIconUnselected;
            this.thirdIconUnselected = thirdIconUnselected;
        }
    }
}
