/*
 * Shows crew types as rows with an image, a name, a tariff badge and a price. Each bind reads
 * shared singleton state from OrderManager, CrewManager and PaymentManager, so a row reflects that
 * state only as of its last bind, and setCrewTypes rebinds every row. A row tap changes the
 * adapter's own selectedCrewType and reports to the listener. The highlight, alpha and info icon
 * come from CrewManager's selected type, so they change only after that state changes and the rows
 * are bound again. Within bind, the tariff kind decides the badge and the name constraints before
 * bindPrice fills in and colors the price.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.address.model.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * Lists crew types. The tap selection is kept locally in selectedCrewType, while the highlight,
 * info icon and images follow CrewManager's selected type.
 */
public class CrewTypeAdapter2 extends BaseRecyclerAdapter<CrewTypeAdapter2.CrewTypeViewHolder> {

    /**
     * The static initializer resolves this once, from the application instance, when the class
     * loads. Every call site passes a single argument: the formatted minimum cost.
     */
    private static final String minCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * setCrewTypes stores the caller's list by reference and does not copy it.
     */
    private List<CrewType> crewTypes = new ArrayList<>();
    private OnCrewTypeActionListener listener;
    /**
     * When true, isCurrentCrew returns false for every row, so no row shows the info icon.
     */
    private boolean selectionEnabled;
    /**
     * The last tapped type, kept apart from CrewManager's selection. clearSelection only nulls it
     * and does not request a rebind.
     */
    private CrewType selectedCrewType;

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew_type_new, parent, false);

        return new CrewTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        // Holders are never recycled, so each bound position gets a freshly inflated row, and
        // alpha, paint flags and constraints do not carry over from other items.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setCrewTypes.
        return crewTypes != null ? crewTypes.size() : 0;
    }

    /**
     * Calling this again, even with the same list, makes every row re-read the managers' state
     * through notifyDataSetChanged.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    /**
     * Takes effect only on the next bind, because no refresh is requested here.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void clearSelection() {
        selectedCrewType = null;
    }

    public void setListener(OnCrewTypeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when ordering is allowed, the destination city is available, the type has
     * a tariff and is present in the city, no price is loading, and the route has a non-empty
     * source. The checks run in that order and stop at the first failure, so getRoute is reached
     * only after the earlier checks pass.
     */
    private boolean isAvailableForOrder(CrewType crewType) {
        OrderManager orderManager = OrderManager.getInstance();

        boolean canOrder = orderManager.canOrder();
        if (!canOrder) {
            return false;
        }

        boolean isAvailableForOrderDestinationCity = orderManager.isDestinationCityAvailable();
        if (!isAvailableForOrderDestinationCity) {
            return false;
        }

        // A type flagged as without tariff, or as absent in the city, is rejected whatever the
        // later checks would say.
        boolean canUseByAbsenceCityWithoutTariff = crewType.isWithoutTariff() || crewType.isAbsentInCity();
        if (canUseByAbsenceCityWithoutTariff) {
            return false;
        }

        boolean isPriceLoading = orderManager.isPriceLoading();
        AddressBeforeCreating source = orderManager.getRoute().getSource();

        // A null or empty source, or a price still loading, keeps the type unavailable, so
        // bindPrice falls back to the minimum cost.
        return source != null && !source.isEmpty() && !isPriceLoading;
    }

    /**
     * Receives row taps. A deselect is reported only when a NORMAL type with the already selected
     * id is tapped again.
     */
    public interface OnCrewTypeActionListener {
        void onCrewTypeSelected(CrewType crewType);

        void onCrewTypeDeselected(CrewType crewType);
    }

    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout root;

        private final ImageView crewImage;
        private final ImageView incImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final View borderView;
        private final ImageView infoImage;
        private final TextView priceWithDiscount;

        public CrewTypeViewHolder(@NonNull View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);

            crewImage = itemView.findViewById(R.id.crew_image);
            incImage = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            infoImage = itemView.findViewById(R.id.info_image_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);

            root.setOnClickListener((View view) -> {
                // This can be NO_POSITION (-1) while the holder is detached or the data is
                // changing, which is why the range is checked.
                int position = getAdapterPosition();

                if (position < 0 || position >= crewTypes.size()) {
                    return;
                }

                final CrewType selectedType = crewTypes.get(position);

                // A second tap on the same id deselects only for NORMAL types. For other group
                // properties the else branch runs, and it reselects only if equals reports a
                // difference, so an equal object does nothing.
                if (selectedCrewType != null && selectedCrewType.getId().equals(selectedType.getId())
                        && selectedType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL) {
                    if (listener != null) {
                        listener.onCrewTypeDeselected(selectedType);
                        // The local selection is cleared only when a listener is attached. Without
                        // one the tapped type stays recorded.
                        selectedCrewType = null;
                    }

                } else if (selectedCrewType == null || !selectedCrewType.equals(selectedType)) {
                    // Unlike deselection, the selection is recorded even when no listener is set.
                    selectedCrewType = selectedType;

                    if (listener != null) {
                        listener.onCrewTypeSelected(selectedType);
                    }
                }
            });
        }

        /**
         * Shows the info icon only when tap selection is disabled, the row is NORMAL, and its id
         * matches CrewManager's selected type.
         */
        private boolean isCurrentCrew(CrewType crewType) {
            CrewType currentCrewType = CrewManager.getInstance().getSelectedCrewType();
            return !selectionEnabled
                    && crewType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                    && currentCrewType != null
                    && crewType.getId().equals(currentCrewType.getId());
        }

        /**
         * Returns true only for a REDUCED tariff kind. It returns false for non-NORMAL rows while
         * group selection is enabled, and false when there is no preliminary info.
         */
        private boolean isDecreasedTariff(CrewType crewType) {
            OrderManager orderManager = OrderManager.getInstance();

            boolean canSelectGroup = orderManager.isGroupSelectionEnabled();

            if (canSelectGroup && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }

            if (crewType == null) {
                return false;
            }

            OrderPreliminaryInfo cost = orderManager.getPreliminaryInfo();
            if (cost == null) {
                return false;
            }

            return cost.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        /**
         * Makes the same checks as isDecreasedTariff but tests for INCREASED. bind and bindPrice
         * both call it, so the preliminary info is read on each call.
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            OrderManager orderManager = OrderManager.getInstance();

            boolean canSelectGroup = orderManager.isGroupSelectionEnabled();

            if (canSelectGroup && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) {
                return false;
            }

            if (crewType == null) {
                return false;
            }

            OrderPreliminaryInfo cost = orderManager.getPreliminaryInfo();
            if (cost == null) {
                return false;
            }

            return cost.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Drives both the border background and the alpha. In group mode a row matches
         * CrewManager's selection by id alone.
         */
        private boolean isSelected(CrewType crewType) {
            CrewType selectedCrew = CrewManager.getInstance().getSelectedCrewType();
            boolean isGroup = OrderManager.getInstance().isGroupMode();

            if (isGroup) {
                return selectedCrew != null && crewType.getId().equals(selectedCrew.getId());
            }

            // otherwise compare by name with the parent type of the selected crew
            CrewType currentCrewType = CrewManager.getInstance().getParentCrewType(selectedCrew);
            if (currentCrewType != null && crewType.getName().equals(currentCrewType.getName())) {
                return true;
            }

            // Reached only when the parent-name check did not match. A row then counts as selected
            // by equality only if the selected type has no parent, so with a parent present the
            // child row itself is not highlighted.
            return currentCrewType == null && selectedCrew != null && selectedCrew.equals(crewType);
        }

        private void strikeThroughPrice() {
            // OR-ing keeps the other paint flags. Every bind applies the strike-through, so any
            // discount text always appears crossed out.
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * With group selection on, a group row shows the image of the selected member if that
         * member is in the group, otherwise the first member's image, and otherwise its own image.
         */
        private void bindImage(CrewType crewType) {
            if (crewType == null) {
                return;
            }

            if (OrderManager.getInstance().isGroupSelectionEnabled()) {
                // This local shadows the adapter field of the same name. It reads CrewManager's
                // selection, not the last tap.
                CrewType selectedCrewType = CrewManager.getInstance().getSelectedCrewType();
                List<CrewType> groupList = CrewManager.getInstance().getGroupCrewTypes(crewType);

                if (selectedCrewType != null && !groupList.isEmpty() && groupList.contains(selectedCrewType)) {
                    crewImage.setImageBitmap(CrewType.decodeImage(selectedCrewType.getImage()));
                    return;
                } else if (!groupList.isEmpty() && groupList.get(0) != null) {
                    crewImage.setImageBitmap(CrewType.decodeImage(groupList.get(0).getImage()));
                    return;
                }
            }

            crewImage.setImageBitmap(CrewType.decodeImage(crewType.getImage()));
        }

        /**
         * Uses INVISIBLE rather than GONE, so the view keeps its place in the layout whether or
         * not a discount is shown.
         */
        private void setDiscountText(@Nullable String text) {
            if (text != null && !text.isEmpty()) {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Chooses one display in priority order: the selected member's name, a blank for an
         * available super group, a blank for the special id, the minimum cost while no exact cost
         * can be shown, then the exact cost. Only the exact-cost path and the unavailable-type
         * path below it reach the color step.
         */
        private void bindPrice(CrewType crewType) {
            if (crewType == null) {
                minPrice.setText(null);
                setDiscountText(null);
                return;
            }

            if (OrderManager.getInstance().isGroupSelectionEnabled()) {
                CrewType selectedCrewType = CrewManager.getInstance().getSelectedCrewType();
                List<CrewType> groupList = CrewManager.getInstance().getGroupCrewTypes(crewType);

                // This shows the selected member's name in the price field, clears the discount
                // text and returns before the color is touched.
                if (selectedCrewType != null && !groupList.isEmpty() && groupList.contains(selectedCrewType)) {
                    minPrice.setText(selectedCrewType.getName());
                    setDiscountText(null);
                    return;
                } else if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {
                    if (isAvailableForOrder(crewType)) {
                        minPrice.setText(null);
                        setDiscountText(null);
                        return;
                    }
                }
            }

            OrderManager orderManager = OrderManager.getInstance();

            // crew type with id -100 has no price
            if (crewType.getId().intValue() == -100) {
                minPrice.setText(null);
                setDiscountText(null);
                return;
            }

            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderPreliminaryInfo preliminaryCost = orderManager.getPreliminaryInfo();

            // Without preliminary info, with ordering blocked, or while a price loads, only the
            // static minimum cost is shown. A minimum of 0 or less leaves the field empty, and the
            // text color is not set on this path.
            if (preliminaryCost == null || !orderManager.canOrder() || orderManager.isPriceLoading()) {
                if (crewType.getMinCost() > 0.0d) {
                    // Unlike the unavailable branch further down, the formatted price here is
                    // shown without minCostFormat.
                    if (!OrderManager.getInstance().isPriceFormatEnabled()) {
                        minPrice.setText(String.format(minCostFormat, paymentManager.formatAmount(crewType.getMinCost())));
                    } else {
                        String crewTypeCost = PaymentManager.getInstance().formatPrice(crewType.getMinCost());
                        minPrice.setText(crewTypeCost);
                    }
                } else {
                    minPrice.setText(null);
                }

                setDiscountText(null);
                return;
            }

            // An AllCrewsType receives the order's crew types right before getCostFor is called
            // for it.
            if (crewType instanceof AllCrewsType) {
                crewType.setCrewTypes(orderManager.getOrderCrewTypes());
            }

            OrderPreliminaryInfo.Cost cost = preliminaryCost.getCostFor(crewType);
            if (isAvailableForOrder(crewType)) {
                if (!OrderManager.getInstance().isPriceFormatEnabled()) {
                    // When limits are enabled and applyLimit changes the cost, the limited amount
                    // becomes the main price and the original goes to the struck-through discount
                    // field. For example, if applyLimit turns 1200 into 1000 for a non-fixed type,
                    // the main text is ~1000 and the discount text is ~1200.
                    double safeCost = PaymentManager.getInstance().applyLimit(cost.getCost());
                    if (safeCost != cost.getCost() && PaymentManager.getInstance().isLimitEnabled()) {
                        String initial = paymentManager.formatAmount(cost.getCost());
                        String ceiled = paymentManager.formatAmount(safeCost);
                        // The tilde is left off for fixed-price types and for any cost that is not
                        // greater than 0, which includes NaN because !(x > 0) is true for it.
                        String sign = (crewType.isFixedPrice() || !(cost.getCost() > 0)) ? "" : "~";
                        minPrice.setText(String.format("%1$s%2$s", sign, ceiled));
                        setDiscountText(String.format("%1$s%2$s", sign, initial));
                    } else {
                        String initial = paymentManager.formatAmount(cost.getCost());
                        String sign = (crewType.isFixedPrice() || !(cost.getCost() > 0)) ? "" : "~";
                        minPrice.setText(String.format("%1$s%2$s", sign, initial));
                        setDiscountText(null);
                    }
                } else {
                    // In price-format mode no limit is applied and the discount text is not set.
                    String initial = PaymentManager.getInstance().formatPrice(cost.getCost());
                    String sign = (crewType.isFixedPrice() || !(cost.getCost() > 0)) ? "" : "~";
                    minPrice.setText(String.format("%1$s%2$s", sign, initial));
                }
            } else if (crewType.getMinCost() > 0.0d) {
                if (!OrderManager.getInstance().isPriceFormatEnabled()) {
                    minPrice.setText(String.format(minCostFormat, paymentManager.formatAmount(crewType.getMinCost())));
                } else {
                    String crewTypeCost = PaymentManager.getInstance().formatPrice(crewType.getMinCost());
                    minPrice.setText(String.format(minCostFormat, crewTypeCost));
                }

            } else {
                minPrice.setText(null);
            }

            Context context = TaxophoneApplication.instance();

            int textColor;
            // Either tariff badge colors the price with the accent color, and otherwise it is
            // black. Both checks query the preliminary info again.
            if (isIncreasedTariff(crewType) || isDecreasedTariff(crewType)) {
                textColor = R.color.accent;
            } else {
                textColor = android.R.color.black;
            }

            minPrice.setTextColor(ContextCompat.getColor(context, textColor));
        }

        private void updateAlpha(CrewType crewType) {
            // Unselected rows fade to half opacity. The discount view is not part of this fade.
            float alpha = isSelected(crewType) ? 1 : 0.5f;

            crewImage.setAlpha(alpha);

            incImage.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);

            borderView.setAlpha(alpha);
            infoImage.setAlpha(alpha);
        }

        /**
         * With a tariff badge, the name starts right at the badge's end with no margin. Without
         * one, it starts at the root's start with small_margin. Cloning first keeps every other
         * connection in the root unchanged.
         */
        private void updateConstraints(boolean isIncreased) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(root);

            int toStartId;
            int toStartSide;
            int startMargin;

            if (isIncreased) {
                toStartId = R.id.inc_image_view;
                toStartSide = ConstraintSet.END;
                startMargin = 0;
            } else {
                toStartId = R.id.root;
                toStartSide = ConstraintSet.START;
                startMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin);
            }

            constraintSet.connect(R.id.type_name, ConstraintSet.START, toStartId, toStartSide, startMargin);
            constraintSet.applyTo(root);
        }

        /**
         * A null item leaves the row as inflated. Otherwise the badge and constraints are set
         * before the price, and the selection visuals, which read CrewManager, come last.
         */
        void bind(CrewType crewType) {
            if (crewType == null) {
                return;
            }

            strikeThroughPrice();

            typeName.setText(crewType.getName());
            bindImage(crewType);

            final boolean isIncreasedTariff = isIncreasedTariff(crewType);
            final boolean isDecreasedTariff = isDecreasedTariff(crewType);

            if (isIncreasedTariff) {
                incImage.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_tariff_increased));
            } else if (isDecreasedTariff) {
                incImage.setImageDrawable(GraphicsUtils.getAccentTintedDrawable(R.drawable.icon_tariff_decreased));
            } else {
                incImage.setImageDrawable(null);
            }
            incImage.setVisibility(isIncreasedTariff || isDecreasedTariff ? View.VISIBLE : View.INVISIBLE);

            updateConstraints(isIncreasedTariff || isDecreasedTariff);

            bindPrice(crewType);

            infoImage.setVisibility(isCurrentCrew(crewType) ? View.VISIBLE : View.INVISIBLE);

            borderView.setBackgroundResource(isSelected(crewType) ? R.drawable.rounded_corners_background : android.R.color.white);

            updateAlpha(crewType);
        }
    }
}
