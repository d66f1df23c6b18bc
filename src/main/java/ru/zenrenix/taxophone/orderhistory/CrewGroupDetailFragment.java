/*
 * Shows one CrewType on screen: its name, image, minimum and current price, car list, description
 * with an info button, and a raised or lowered tariff notice. newInstance stores the type in a
 * field. onViewCreated binds the views and calls updateViews, which runs each update once in a
 * fixed order. The updates read shared state from the OrderManager, PaymentManager and
 * SpecialTransportOrderManager singletons, and isCostVisible decides whether an estimated cost may
 * be shown. The image area is rearranged with ConstraintSet when no image loads.
 */
package ru.zenrenix.taxophone.orderhistory;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.settings.GroupManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.TmKeyInfo;
import ru.zenrenix.taxophone.ui.fragment.DefaultFragment;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;

public class CrewGroupDetailFragment extends DefaultFragment {
    private ConstraintLayout rootLayout;

    private TextView crewGroupName;

    private TextView currentPrice;

    private TextView minPrice;

    @SuppressWarnings("FieldCanBeLocal")
    private TextView priceWithDiscount;

    private ImageView crewTypeImage;

    private TextView tariffCars;

    private TextView tariffDesc;

    private TextView tariffIncMsg;

    private TextView tariffIncComment;

    private ImageView incImageView;

    private Group tariffIncGroup;

    private ImageButton infoImageButton;

    private ProgressBar imageLoadWaitBar;

    private NestedScrollView tariffDescScroll;

    private CrewType crewType;

    /**
     * Once an order has a state and is both created and confirmed, only the preliminary-cost flag
     * counts. Otherwise every condition must hold: cost allowed, no special transport order,
     * departure address present and unchanged, arrival unchanged, and cost calculation not
     * blocked.
     */
    private boolean isCostVisible() {
        OrderManager orderManager = OrderManager.getInstance();
        Order2 order = orderManager.getOrderDraft();

        if ((orderManager.getOrderState() != null) && orderManager.isOrderCreated() && orderManager.isOrderConfirmed()) {
            return orderManager.isPreliminaryCostAllowed();
        } else {
            AddressBeforeCreating departureAddress = orderManager.getDraftStartAddress();
            AddressBeforeCreating arrivalAddress = order.getDestinationAddress();

            boolean isHoldingAppState = OrderManager.getInstance().isHoldingAppState();
            boolean isDepartureAddressChanged = (departureAddress == null) || departureAddress.isChanged();
            // The arrival check applies only while the app state is held; otherwise a missing or
            // changed destination does not hide the cost.
            boolean isArrivalAddressChanged = isHoldingAppState && ((arrivalAddress == null) || arrivalAddress.isChanged());

            boolean isSpecialTransportOrder = SpecialTransportOrderManager.getInstance().isActive();
            return orderManager.isPreliminaryCostAllowed() && !isSpecialTransportOrder && !isDepartureAddressChanged && !isArrivalAddressChanged && !orderManager.isCostCalculationBlocked();
        }
    }

    private void applyCompactConstraints() {
        // The change is animated only when the fragment is visible; during the first bind the
        // constraints apply at once.
        if (isVisible()) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }

        final Context app = TaxophoneApplication.instance();

        ConstraintSet constraint_set = new ConstraintSet();
        constraint_set.clone(rootLayout);

        // Compact layout: the image's bottom link is removed and the car list is pinned below
        // top_guideline with medium_margin, so the car text moves up into the space the image
        // held.
        constraint_set.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);
        constraint_set.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM, (int) app.getResources().getDimension(R.dimen.medium_margin));

        constraint_set.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    /**
     * The crew type lives only in a field, not in fragment arguments. An instance made through the
     * no-argument constructor has a null crewType, and updateViews then does nothing.
     */
    public static CrewGroupDetailFragment newInstance(CrewType crewType) {
        CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
        fragment.crewType = crewType;
        return fragment;
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.root);
        crewGroupName = view.findViewById(R.id.crew_group_name);
        currentPrice = view.findViewById(R.id.current_price);
        minPrice = view.findViewById(R.id.min_price);
        priceWithDiscount = view.findViewById(R.id.price_with_discount);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCars = view.findViewById(R.id.tariff_cars);
        tariffDesc = view.findViewById(R.id.tariff_desc);
        tariffIncMsg = view.findViewById(R.id.tariff_inc_msg);
        tariffIncComment = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageButton = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);

        // Applied once at bind time; OR-ing keeps the paint flags the view already has.
        strikeThroughPrice();
    }

    private void strikeThroughPrice() {
        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void onInfoClick(View v) {
        TariffsActivity.start(getContext());
    }

    /**
     * The info button depends on the company having non-empty tariff text for the active group
     * section.
     */
    private boolean hasTariffInfo() {
        TmKeyInfo tm_key_info = GroupManager.getInstance().findActiveSection();
        String info = TaxiCompanyProvider.getInstance().getTariffsText(tm_key_info);
        return (!TextUtils.isEmpty(info));
    }

    private void applyNoImageConstraints() {
        ConstraintSet constraint_set = new ConstraintSet();
        constraint_set.clone(rootLayout);

        // Ties the image's bottom to the top of the car list, so the image fills the space above
        // it while it loads.
        constraint_set.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);

        constraint_set.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    private void updateTariffCarsText() {
        String cars_text = null;

        // Car text is shown for non-combined types, or for any type while a special transport
        // order is active; in every other case null clears the view.
        if (((crewType != null) && !crewType.isCombined()) ||
            ((crewType != null) && SpecialTransportOrderManager.getInstance().isActive())) {
            cars_text = crewType.getCars();
        }

        tariffCars.setText(cars_text);
    }

    private void loadCrewTypeImage() {
        applyNoImageConstraints();
        imageLoadWaitBar.setVisibility(View.VISIBLE);

        // An empty URL means no image: the image and progress bar are hidden and the compact
        // layout is applied without a request.
        if (crewType.getImageUrl().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            applyCompactConstraints();
        } else {
            // The image is requested at half the screen width with a 4:3 ratio, e.g. 1080 px wide
            // gives 540 x 405.
            int width = ScreenUtils.getScreenWidth() / 2;
            int height = (int) (width * 0.75);

            Glide.with(this).load(crewType.getImageUrl())
                    .override(width, height)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e,
                                         Object model,
                                         Target<Drawable> target,
                                         boolean isFirst) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            applyCompactConstraints();
                            // Returning false lets Glide go on notifying the target after the
                            // failure; the compact layout frees the image area.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                         Object model,
                                         Target<Drawable> target,
                                         com.bumptech.glide.load.DataSource dataSource,
                                         boolean isFirst) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            // Returning false lets Glide put the drawable into crewTypeImage
                            // itself; only the progress bar is handled here.
                            return false;
                        }
                    })
                    .into(crewTypeImage);
        }
    }

    private void updateCrewGroupName() {
        if (crewType != null) {
            crewGroupName.setText(crewType.getName());
        }
    }

    private void updateCurrentPrice() {
        // Both early exits hide minPrice but leave currentPrice untouched. They cover a combined
        // type outside special transport, and any type during special transport, when the cost is
        // visible.
        if (!SpecialTransportOrderManager.getInstance().isActive() && crewType.isCombined() && isCostVisible()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }

        if (SpecialTransportOrderManager.getInstance().isActive() && isCostVisible()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }

        OrderPreliminaryInfo order_preliminary_info = OrderManager.getInstance().getPreliminaryInfo();
        // With no preliminary info, no visible cost or no held app state, the current price is
        // cleared; minPrice keeps whatever updateMinPrice set.
        if ((order_preliminary_info == null) || !isCostVisible() || !OrderManager.getInstance().isHoldingAppState()) {
            currentPrice.setText(null);
            return;
        }

        // The all-crews type is given the currently selected crew type ids before its cost is
        // looked up.
        if (crewType instanceof AllCrewsType) {
            crewType.setCrewTypeIds(OrderManager.getInstance().getSelectedCrewTypeIds());
        }

        OrderPreliminaryInfo.Cost cost = order_preliminary_info.getCostFor(crewType);
        // The "~" prefix marks an estimate: it is added only for a non-fixed cost above zero, e.g.
        // a non-fixed 350 shows as "~" plus the formatted 350, while 0 gets no prefix.
        String approx_str = !crewType.isFixedCost() && (cost.getCost() > 0) ? "~" : "";

        // Plain cost mode uses formatPlainCost and skips the discount comparison entirely.
        if (OrderManager.getInstance().isPlainCostMode()) {
            String cost_str = PaymentManager.getInstance().formatPlainCost(cost.getCost());
            currentPrice.setText(String.format("%1$s%2$s", approx_str, cost_str));
        } else {
            double discountPrice = PaymentManager.getInstance().getDiscountedCost(cost.getCost());
            // When the discounted value differs from the cost and discounts are enabled, the
            // original goes into the struck-through view and the discounted value into
            // currentPrice; otherwise the struck-through view is cleared and hidden.
            if ((discountPrice != cost.getCost()) && PaymentManager.getInstance().isDiscountEnabled()) {
                String cost_str = PaymentManager.getInstance().formatCost(cost.getCost());
                priceWithDiscount.setText(String.format("%1$s%2$s", approx_str, cost_str));
                String discountCostStr = PaymentManager.getInstance().formatCost(discountPrice);
                currentPrice.setText(String.format("%1$s%2$s", approx_str, discountCostStr));
            } else {
                String cost_str = PaymentManager.getInstance().formatCost(cost.getCost());
                currentPrice.setText(String.format("%1$s%2$s", approx_str, cost_str));
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.GONE);
            }
        }

        final boolean is_tariff_increased = (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
        final boolean is_tariff_decreased = (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);

        final Context context = TaxophoneApplication.instance();
        // An increased or reduced tariff colours the price with the accent colour; a normal tariff
        // uses the primary text colour.
        currentPrice.setTextColor((is_tariff_increased || is_tariff_decreased) ? ContextCompat.getColor(context, R.color.accent) : ContextCompat.getColor(context, R.color.primary_text_color));
    }

    private void updateTariffIncrease() {
        OrderPreliminaryInfo order_preliminary_info = OrderManager.getInstance().getPreliminaryInfo();

        if (order_preliminary_info == null) {
            tariffIncGroup.setVisibility(View.GONE);
            return;
        }

        OrderPreliminaryInfo.Cost cost = order_preliminary_info.getCostFor(crewType);
        final boolean is_tariff_increased = (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
        final boolean is_tariff_decreased = (cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);

        // The notice group appears only for INCREASED or REDUCED tariffs; the comment text is set
        // in every case, even when the group stays hidden.
        tariffIncGroup.setVisibility((is_tariff_increased || is_tariff_decreased) ? View.VISIBLE : View.GONE);
        if (is_tariff_increased) {
            tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
        } else if (is_tariff_decreased) {
            tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
        }
        tariffIncComment.setText(cost.getTariffComment());

        int icon_resource_id;
        if (is_tariff_increased) {
            icon_resource_id = R.drawable.icon_tariff_increased;
        } else if (is_tariff_decreased) {
            icon_resource_id = R.drawable.icon_tariff_decreased;
        } else {
            // A normal tariff returns here, since the hidden group needs no icon.
            return;
        }

        Drawable icon = GraphicsUtils.getAccentTintedDrawable(icon_resource_id);
        incImageView.setImageDrawable(icon);
    }

    private void updateMinPrice() {
        // Combined types never show a minimum price.
        if ((crewType != null) && crewType.isCombined()) {
            minPrice.setText(null);
            return;
        }

        // When an order state exists and an allowed positive cost is available, the minimum price
        // is hidden because an actual estimate applies.
        if (OrderManager.getInstance().getOrderState() != null) {
            OrderPreliminaryInfo order_preliminary_info = OrderManager.getInstance().getPreliminaryInfo();
            if (order_preliminary_info != null) {
                OrderPreliminaryInfo.Cost cost = order_preliminary_info.getCostFor(crewType);
                if ((cost != null) && (cost.getCost() > 0) && OrderManager.getInstance().isPreliminaryCostAllowed()) {
                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                    return;
                }
            }
        }

        Order2 order = OrderManager.getInstance().getOrderDraft();
        AddressBeforeCreating arrivalAddress = order.getDestinationAddress();
        // The minimum is also hidden when a cost can be shown and either special transport is
        // active or a destination is set.
        if ((SpecialTransportOrderManager.getInstance().isActive() || (arrivalAddress != null)) && isCostVisible()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        } else {
            PaymentManager pm = PaymentManager.getInstance();

            // Plain mode shows the "from" text even for a zero minimum and does not change
            // visibility; the other mode shows it only above zero and hides it otherwise.
            if (OrderManager.getInstance().isPlainCostMode()) {
                String costStr = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), PaymentManager.getInstance().formatPlainCost(crewType.getMinCost()));
                minPrice.setText(costStr);
            } else {
                if (crewType.getMinCost() > 0) {
                    String costStr = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), pm.formatCost(crewType.getMinCost()));
                    minPrice.setText(costStr);
                    minPrice.setVisibility(View.VISIBLE);
                } else {
                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateTariffDesc() {
        if (crewType != null) {
            tariffDesc.setText(crewType.getDescription());
        }

        // The info button needs a non-empty description, company tariff text, and no special
        // transport order; otherwise it is hidden and its click listener removed.
        if ((crewType != null) && !TextUtils.isEmpty(crewType.getDescription()) && hasTariffInfo() && !SpecialTransportOrderManager.getInstance().isActive()) {
            infoImageButton.setVisibility(View.VISIBLE);
            infoImageButton.setOnClickListener(this::onInfoClick);
            setupInfoButtonPosition();
        } else {
            infoImageButton.setVisibility(View.GONE);
            infoImageButton.setOnClickListener(null);
        }
    }

    private void setupInfoButtonPosition() {
        // Heights are known only after layout, so a global layout listener is used and removed on
        // its first call, so it runs once.
        tariffDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tariffDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int parent_height = tariffDescScroll.getHeight();
                int text_view_height = tariffDesc.getHeight();
                int info_button_height = infoImageButton.getHeight();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) infoImageButton.getLayoutParams();
                // Centres the button against the visible part of the description. With a 200 px
                // scroll, 500 px text and 48 px button, topMargin = 100 - 24 = 76; with 120 px
                // text it is 60 - 24 = 36.
                if (text_view_height > parent_height) {
                    lp.topMargin = (parent_height / 2) - (info_button_height / 2);
                } else {
                    lp.topMargin = (text_view_height / 2) - (info_button_height / 2);
                }

                infoImageButton.setLayoutParams(lp);
                infoImageButton.requestLayout();
            }
        });
    }

    /**
     * updateMinPrice runs before updateCurrentPrice, whose early exits can then hide minPrice.
     * Nothing runs without a crew type.
     */
    private void updateViews() {
        if (crewType != null) {
            updateCrewGroupName();
            loadCrewTypeImage();
            updateMinPrice();
            updateCurrentPrice();
            updateTariffCarsText();
            updateTariffDesc();
            updateTariffIncrease();
        }
    }

    public CrewType getCrewType() {
        return crewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views must be bound before updateViews, which writes into all of them.
        bindViews(view);
        updateViews();
    }
}
