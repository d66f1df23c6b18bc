/*
 * Fills one order-details panel with the current order's route, tariff, cost, payment split,
 * requirements, pre-order time, comment and phone. Every pass reads fresh data from the
 * OrderManager, CrewManager, PaymentManager, RequirementsManager and AuthManager singletons; the
 * view keeps no copy of the order. The constructor calls init, which inflates and binds the layout
 * and fills it once. refreshView, reached through refresh or startUpdating, fills it again and
 * then applies clickability and state-specific edit icons. Row clicks log an analytics event and
 * forward to the optional Listener, while the newOrder flag loosens most of the edit checks.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.analytics.AnalyticsTracker;
import ru.zenrenix.taxophone.auth.AuthManager;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AllCrewsType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ExtraService;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsCatalog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.DecimalTextFormatter;
import ru.zenrenix.taxophone.utils.NumberFormats;
import ru.zenrenix.taxophone.utils.NumberUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView;

/**
 * Subclass of BaseViewSwapLayout that supplies refreshView, which refresh and startUpdating both
 * run.
 */
public final class OrderDetailView extends BaseViewSwapLayout {
  /**
   * Both formats are static, so every instance shares them; buildRequirementTexts changes
   * decimalFormat's minimum fraction digits in place, and the last value set stays for the next
   * use anywhere.
   */
  private static final DecimalFormat integerFormat = NumberFormats.getIntegerFormat();
  private static final DecimalFormat decimalFormat = NumberFormats.getDecimalFormat();

  /**
   * All view fields below are filled by ButterKnife.bind in init and stay null until then; every
   * update method reaches them through the public getters.
   */
  @BindView(R.id.root)
  public ConstraintLayout root;

  @BindView(R.id.track_clickable)
  public View trackClickable;

  @BindView(R.id.track_edit_image_view)
  public ImageView trackEditImageView;

  @BindView(R.id.track_title_text_view)
  public TextView trackTitleTextView;

  @BindView(R.id.orders_address_view)
  public OrdersHistoryAddressView ordersAddressView;

  @BindView(R.id.tariff_clickable)
  public View tariffClickable;

  @BindView(R.id.tariff_name_text_view)
  public TextView tariffNameTextView;

  @BindView(R.id.tariff_title_text_view)
  public TextView tariffTitleTextView;

  @BindView(R.id.tariff_edit_image_view)
  public ImageView tariffEditImageView;

  @BindView(R.id.payment_icon)
  public ImageView paymentIcon;

  @BindView(R.id.payment_title_text_view)
  public TextView paymentTitleTextView;

  @BindView(R.id.payment_first_line_text_view)
  public TextView paymentFirstLineTextView;

  @BindView(R.id.payment_first_value_text_view)
  public TextView paymentFirstValueTextView;

  @BindView(R.id.payment_second_line_text_view)
  public TextView paymentSecondLineTextView;

  @BindView(R.id.payment_second_value_text_view)
  public TextView paymentSecondValueTextView;

  @BindView(R.id.payment_third_line_text_view)
  public TextView paymentThirdLineTextView;

  @BindView(R.id.payment_third_value_text_view)
  public TextView paymentThirdValueTextView;

  @BindView(R.id.order_cost_text_view)
  public TextView orderCostTextView;

  @BindView(R.id.requirements_title_text_view)
  public TextView requirementsTitleTextView;

  @BindView(R.id.requirements_edit_image_view)
  public ImageView requirementsEditImageView;

  @BindView(R.id.requirements_layout)
  public LinearLayout requirementsLayout;

  @BindView(R.id.pre_order_title_text_view)
  public TextView preOrderTitleTextView;

  @BindView(R.id.pre_order_date_time_text_view)
  public TextView preOrderDateTimeTextView;

  @BindView(R.id.phone_clickable)
  public View phoneClickable;

  @BindView(R.id.phone_title_text_view)
  public TextView phoneTitleTextView;

  @BindView(R.id.phone_content_text_view)
  public TextView phoneContentTextView;

  @BindView(R.id.phone_edit_image_view)
  public ImageView phoneEditImageView;

  @BindView(R.id.comment_clickable)
  public View commentClickable;

  @BindView(R.id.comment_title_text_view)
  public TextView commentTitleTextView;

  @BindView(R.id.comment_content_text_view)
  public TextView commentContentTextView;

  @BindView(R.id.comment_edit_image_view)
  public ImageView commentEditImageView;

  @BindView(R.id.pre_order_time_edit_image_view)
  public ImageView preOrderTimeEditImageView;

  @BindView(R.id.requirements_clickable)
  public View requirementsClickable;

  @BindView(R.id.payment_divider)
  public View paymentDivider;

  @BindView(R.id.requirements_divider)
  public View requirementsDivider;

  @BindView(R.id.phone_divider)
  public View phoneDivider;

  @BindView(R.id.comment_divider)
  public View commentDivider;
  /**
   * Loosens the edit rules while the order is being created: canEditTrack, the tariff,
   * requirements, comment, pre-order and phone checks all accept it. setNewOrder sets it, as does
   * the "new" state in updateRequirementsView; the other listed states clear it, and
   * "driver_refused" keeps its current value.
   */
  private boolean newOrder;
  // Shows the cash line even when the cash amount is zero
  private final boolean alwaysShowCash;
  /**
   * Optional; every handler checks it for null before calling, so an unset listener silently drops
   * edit requests.
   */
  private Listener listener;

  /**
   * Each callback matches one editable row. This view only logs an analytics event for some of
   * them and never opens an editor itself, so the implementer must show the actual edit screen.
   */
  public static interface Listener {
    void onTrackEdit();

    void onTariffEdit();

    void onPreOrderTimeEdit();

    void onRequirementsEdit();

    void onCommentEdit();

    void onPhoneEdit();
  }

  /**
   * Order matters: the layout must be inflated before bind can find its views, and titles and
   * click listeners need the bound views. updateClickableState and updateRequirementsView are not
   * called here, so clickable states and state-specific edit icons first appear on the first
   * refreshView.
   */
  private final void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_order_detail_view, this, true);
    ButterKnife.bind(this);
    this.setTitles();
    this.setClickListeners();
    this.updateOrdersAddress();
    this.updateTariffName();
    this.updateOrderCost();
    this.updatePaymentVisibility();
    this.updateRequirementsList();
    this.updatePreOrderView();
    this.updateCommentView();
    this.updatePhoneView();
  }

  /**
   * Both branches switch the address view to STATUS and hand it the order state; when the state is
   * missing it is reset first, and whatever OrderManager then returns is passed along, even if
   * that is still null.
   */
  private final void updateOrdersAddress() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    if (orderDetails != null) {
      this.getOrdersAddressView().setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
      this.getOrdersAddressView().setUpdatedOrder(orderDetails);
    } else {
      // Resetting before the second read gives the address view the manager's reset state rather
      // than the null just seen.
      OrderManager.getInstance().resetOrderState();
      this.getOrdersAddressView().setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS);
      this.getOrdersAddressView().setUpdatedOrder(OrderManager.getInstance().getOrderState());
    }

    // Runs after the order has been set, so the redraw uses the data handed over above.
    this.getOrdersAddressView().updateView();
  }

  /**
   * Leaves the tariff text unchanged when there is no current order. A crew type id that
   * CrewManager cannot resolve shows the fallback string instead of a name.
   */
  private final void updateTariffName() {
    Order order = OrderManager.getInstance().getCurrentOrder();
    if (order != null) {
      int crewId = order.getCrewTypeId();
      CrewType crewType = CrewManager.getInstance().getCrewType(crewId);
      if (crewType != null) {
        this.getTariffNameTextView().setText(crewType.getName());
      } else {
        this.getTariffNameTextView().setText(R.string.fake_crew_type_name);
      }
    }
  }

  /**
   * Chooses the cost text. The exact-price flag starts from OrderManager, and a crew type in the
   * current group with the same id as the order state's crew type replaces it. A non-exact price
   * gets a "~" prefix. In money mode, with a format of "%.2f" and price 250, the pattern becomes
   * "~%.2f" and prints "~250.00" in a locale that uses a dot.
   */
  private final void updateOrderCost() {
    OrderManager orderManager = OrderManager.getInstance();
    CrewTypeGroup crewTypeGroup = CrewManager.getInstance().getCrewTypeGroup();
    boolean isExactPrice = orderManager.isExactPrice();
    OrderDetails orderDetails = orderManager.getOrderState();
    if (orderDetails != null) {
      CrewType crewType = orderDetails.getCrewType();
      // A missing group, an empty list, or no id match keeps the flag from OrderManager.
      if (crewTypeGroup != null) {
        List<CrewType> list = crewTypeGroup.getCrewTypes();
        if (list != null && !list.isEmpty()) {
          // The exact price flag of the matching crew type overrides the order's one
          for (CrewType crewType1 : list) {
            if (crewType != null && Objects.equals(crewType.getId(), crewType1.getId())) {
              isExactPrice = crewType1.isExactPrice();
              break;
            }
          }
        }
      }
    }

    Order order = orderManager.getCurrentOrder();
    String currencyFormat = PaymentManager.getInstance().getCurrencyFormat();
    if (!isExactPrice) {
      // Only the money branch uses this prefixed pattern; the time branch adds its own "~" to the
      // converted text.
      currencyFormat = "~" + currencyFormat;
    }

    if (OrderManager.getInstance().isCostVisible()) {
      // In time mode the price goes through convertMoneyToTime, and visibility is left as it was;
      // only the money branch below sets the view visible.
      if (OrderManager.getInstance().isCostInTime()) {
        if (order != null) {
          String costText;
          if (isExactPrice) {
            costText = PaymentManager.getInstance().convertMoneyToTime(order.getPrice());
            this.getOrderCostTextView().setText(costText);
          } else {
            costText = PaymentManager.getInstance().convertMoneyToTime(order.getPrice());
            this.getOrderCostTextView().setText("~" + costText);
          }
        }
      } else if (order != null) {
        TextView orderCostTextView = this.getOrderCostTextView();
        Locale locale = LocaleProvider.getInstance().getLocale();
        // Formats with the app's locale from LocaleProvider rather than the device default, so
        // decimal separators follow the app setting.
        String costText = String.format(locale, currencyFormat, order.getPrice());
        orderCostTextView.setText(costText);
        this.getOrderCostTextView().setVisibility(View.VISIBLE);
      }
    } else {
      // Clears the text as well as hiding it, so a later visible state cannot briefly show the old
      // price. INVISIBLE keeps the row's layout space.
      this.getOrderCostTextView().setText(null);
      this.getOrderCostTextView().setVisibility(View.INVISIBLE);
    }

  }

  /**
   * When payment info is on, the title, the first label and the first value show. The second and
   * third pairs start INVISIBLE, keeping their space, and updatePaymentOptions then decides the
   * real visibility of each pair. When payment info is off, every pair is GONE and the options are
   * not read.
   */
  private final void updatePaymentVisibility() {
    if (PaymentManager.getInstance().isPaymentInfoEnabled()) {
      this.getPaymentTitleTextView().setVisibility(View.VISIBLE);
      this.getPaymentFirstLineTextView().setVisibility(View.VISIBLE);
      this.getPaymentSecondLineTextView().setVisibility(View.INVISIBLE);
      this.getPaymentThirdLineTextView().setVisibility(View.INVISIBLE);
      this.getPaymentFirstValueTextView().setVisibility(View.VISIBLE);
      this.getPaymentSecondValueTextView().setVisibility(View.INVISIBLE);
      this.getPaymentThirdValueTextView().setVisibility(View.INVISIBLE);
      // Runs after the defaults above because the payment-option setters switch individual pairs
      // to VISIBLE or GONE; reversing the order would overwrite their choices.
      this.updatePaymentOptions();
    } else {
      this.getPaymentTitleTextView().setVisibility(View.GONE);
      this.getPaymentFirstLineTextView().setVisibility(View.GONE);
      this.getPaymentSecondLineTextView().setVisibility(View.GONE);
      this.getPaymentThirdLineTextView().setVisibility(View.GONE);
      this.getPaymentFirstValueTextView().setVisibility(View.GONE);
      this.getPaymentSecondValueTextView().setVisibility(View.GONE);
      this.getPaymentThirdValueTextView().setVisibility(View.GONE);
    }

  }

  /**
   * Sets every static section title; the comment title comes from getCommentTitle, and the rest
   * come straight from string resources.
   */
  private final void setTitles() {
    this.getTrackTitleTextView().setText(R.string.order_detail_track_title);
    this.getTariffTitleTextView().setText(R.string.order_detail_tariff_title);
    this.getPaymentTitleTextView().setText(R.string.order_detail_payments_title);
    this.getRequirementsTitleTextView().setText(R.string.requirements_views_list_title);
    this.getPreOrderTitleTextView().setText(R.string.requirements_views_pre_order_title);
    this.getCommentTitleTextView().setText(this.getCommentTitle());
    this.getPhoneTitleTextView().setText(R.string.menu_select_other_phone_desc);
  }

  /**
   * Returns false with no current order; the pre-order click handler relies on this.
   */
  private final boolean isPreOrder() {
    Order order = OrderManager.getInstance().getCurrentOrder();
    if (order == null) {
      return false;
    }
    return order.isPreorder();
  }

  /**
   * Returns true when at least one order requirement maps to a catalog requirement that is not an
   * acceleration. An empty order list, or a null or empty catalog, gives false. orderRequirements
   * must be non-null because isEmpty is called on it; the only caller checks that first.
   */
  private final boolean hasVisibleRequirements(List<? extends ExtraService> orderRequirements, List<? extends Requirement> requirementsFromCatalog) {
    if (!orderRequirements.isEmpty() && requirementsFromCatalog != null && !requirementsFromCatalog.isEmpty()) {
      for (ExtraService current : orderRequirements) {
        Requirement orderRequirement = current.findRequirement((List) requirementsFromCatalog);
        if (orderRequirement != null && !orderRequirement.isAcceleration()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Edit icons for the client-inside state: tariff, comment, phone, payment and requirements icons
   * are INVISIBLE, keeping their space but showing nothing. Only the track icon can be VISIBLE,
   * through canEditTrack. The pre-order icon keeps its space only for pre-orders, and features
   * that are turned off collapse to GONE.
   */
  private final void updateEditIconsClientInside() {
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    Order currentOrder = OrderManager.getInstance().getCurrentOrder();
    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    this.getTariffEditImageView().setVisibility(View.INVISIBLE);
    // With no current order, this counts as not a pre-order, so the icon is GONE.
    this.getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreorder() ? View.INVISIBLE : View.GONE);
    if (OrderManager.getInstance().isCommentEnabled()) {
      this.getCommentEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getCommentEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      this.getPhoneEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.GONE);
    }

    if (paymentEnabled) {
      this.getPaymentIcon().setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      this.getPaymentIcon().setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

    this.getRequirementsEditImageView().setVisibility(View.INVISIBLE);
  }

  /**
   * Gives the same visibilities as the client-inside and crew-at-place variants; only the
   * statement order differs, and since each line sets a different view the order has no effect.
   */
  private final void updateEditIconsMovingToSource() {
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    Order currentOrder = OrderManager.getInstance().getCurrentOrder();
    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    if (paymentEnabled) {
      this.getPaymentIcon().setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      this.getPaymentIcon().setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

    this.getTariffEditImageView().setVisibility(View.INVISIBLE);
    this.getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreorder() ? View.INVISIBLE : View.GONE);
    if (OrderManager.getInstance().isCommentEnabled()) {
      this.getCommentEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getCommentEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      this.getPhoneEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.GONE);
    }

    this.getRequirementsEditImageView().setVisibility(View.INVISIBLE);
  }

  /**
   * Identical outcome to the client-inside variant for the crew-at-place state.
   */
  private final void updateEditIconsCrewAtPlace() {
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    Order currentOrder = OrderManager.getInstance().getCurrentOrder();
    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    this.getTariffEditImageView().setVisibility(View.INVISIBLE);
    this.getPreOrderTimeEditImageView().setVisibility(currentOrder != null && currentOrder.isPreorder() ? View.INVISIBLE : View.GONE);
    if (OrderManager.getInstance().isCommentEnabled()) {
      this.getCommentEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getCommentEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      this.getPhoneEditImageView().setVisibility(View.INVISIBLE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.GONE);
    }

    if (paymentEnabled) {
      this.getPaymentIcon().setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      this.getPaymentIcon().setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

    this.getRequirementsEditImageView().setVisibility(View.INVISIBLE);
  }

  /**
   * In the queue, tariff, comment and phone icons become VISIBLE, so these are editable. The
   * pre-order icon is always GONE, and the requirements icon is left as updateRequirementsView set
   * it just before.
   */
  private final void updateEditIconsInQueue() {
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    this.getTariffEditImageView().setVisibility(View.VISIBLE);
    this.getPreOrderTimeEditImageView().setVisibility(View.GONE);
    if (OrderManager.getInstance().isCommentEnabled()) {
      this.getCommentEditImageView().setVisibility(View.VISIBLE);
    } else {
      this.getCommentEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      this.getPhoneEditImageView().setVisibility(View.VISIBLE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.GONE);
    }

    if (paymentEnabled) {
      this.getPaymentIcon().setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      this.getPaymentIcon().setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

  }

  /**
   * Icons for a new order. The tariff icon shows only when the crew group lists at least one
   * non-fake crew type. For example, [fake, standard] filters to [standard] and gives VISIBLE,
   * while [fake] filters to an empty list and gives INVISIBLE, as does a missing group or list.
   * The pre-order icon follows the order state's pre-order flag.
   */
  private final void updateEditIconsNew() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    CrewTypeGroup crewList = CrewManager.getInstance().getCrewTypeGroup();
    Integer tariffEditVisibility = View.INVISIBLE;
    Collection<CrewType> availableCrewTypes;
    List<CrewType> crewTypes;
    // Builds the list inside the condition so the crew-type list is read only once.
    if (crewList != null && (crewTypes = crewList.getCrewTypes()) != null) {
      availableCrewTypes = new ArrayList<>();
      for (CrewType crewType : crewTypes) {
        if (!crewType.isFake()) {
          availableCrewTypes.add(crewType);
        }
      }
    } else {
      availableCrewTypes = null;
    }

    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    ImageView tariffEditImageView = this.getTariffEditImageView();
    if (availableCrewTypes != null) {
      // A non-null but empty filtered list keeps INVISIBLE, the same as a missing group.
      tariffEditVisibility = !availableCrewTypes.isEmpty() ? View.VISIBLE : View.INVISIBLE;
    }

    tariffEditImageView.setVisibility(tariffEditVisibility);
    if (paymentEnabled) {
      this.getPaymentIcon().setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      this.getPaymentIcon().setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

    if (orderDetails != null && orderDetails.isPreOrder()) {
      this.getPreOrderTimeEditImageView().setVisibility(View.VISIBLE);
    } else {
      this.getPreOrderTimeEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isCommentEnabled()) {
      this.getCommentEditImageView().setVisibility(View.VISIBLE);
    } else {
      this.getCommentEditImageView().setVisibility(View.GONE);
    }

    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      this.getPhoneEditImageView().setVisibility(View.VISIBLE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.GONE);
    }

  }

  /**
   * Used whenever the order is not editable. Every edit icon stays hidden, and the comment and
   * phone rows collapse when they carry nothing worth showing. Missing order details count as
   * content present, so both rows stay shown.
   */
  private final void updateEditIconsDefault() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    boolean paymentEnabled = PaymentManager.getInstance().isPaymentInfoEnabled();
    this.getTrackEditImageView().setVisibility(this.canEditTrack() ? View.VISIBLE : View.INVISIBLE);
    this.getTariffEditImageView().setVisibility(View.INVISIBLE);
    this.getPreOrderTimeEditImageView().setVisibility(View.INVISIBLE);
    // Only a present order state with an empty or null comment hides the comment row; a null state
    // shows it.
    if (orderDetails != null && TextUtils.isEmpty(orderDetails.getComment())) {
      this.getCommentTitleTextView().setVisibility(View.GONE);
      this.getCommentEditImageView().setVisibility(View.GONE);
      this.getCommentContentTextView().setVisibility(View.GONE);
      this.getCommentClickable().setVisibility(View.GONE);
      this.getCommentDivider().setVisibility(View.GONE);
    } else {
      this.getCommentTitleTextView().setVisibility(View.VISIBLE);
      this.getCommentEditImageView().setVisibility(View.INVISIBLE);
      this.getCommentContentTextView().setVisibility(View.VISIBLE);
      this.getCommentClickable().setVisibility(View.VISIBLE);
      this.getCommentDivider().setVisibility(View.VISIBLE);
    }

    String savedPhone = AuthManager.getInstance().getPhone();
    boolean hidePhone;
    // An empty or null phone hides the row outright; otherwise the check below compares the number
    // with the signed-in user's phone from AuthManager.
    if (orderDetails != null && TextUtils.isEmpty(orderDetails.getPhone())) {
      hidePhone = true;
    } else {
      // The phone is hidden when it is the user's own one
      hidePhone = orderDetails != null && orderDetails.getPhone() != null
              && Objects.equals(orderDetails.getPhone(), savedPhone);
    }

    if (hidePhone) {
      this.getPhoneEditImageView().setVisibility(View.GONE);
      this.getPhoneTitleTextView().setVisibility(View.GONE);
      this.getPhoneContentTextView().setVisibility(View.GONE);
      this.getPhoneClickable().setVisibility(View.GONE);
      this.getPhoneDivider().setVisibility(View.GONE);
    } else {
      this.getPhoneEditImageView().setVisibility(View.INVISIBLE);
      this.getPhoneTitleTextView().setVisibility(View.VISIBLE);
      this.getPhoneContentTextView().setVisibility(View.VISIBLE);
      // The phone clickable is GONE in both branches, so a read-only order never offers a phone
      // tap area.
      this.getPhoneClickable().setVisibility(View.GONE);
      this.getPhoneDivider().setVisibility(View.VISIBLE);
    }

    ImageView paymentIcon = this.getPaymentIcon();
    // The payment icon is never VISIBLE in any state; it only keeps its space or collapses along
    // with the divider.
    if (paymentEnabled) {
      paymentIcon.setVisibility(View.INVISIBLE);
      this.getPaymentDivider().setVisibility(View.VISIBLE);
    } else {
      paymentIcon.setVisibility(View.GONE);
      this.getPaymentDivider().setVisibility(View.GONE);
    }

  }

  /**
   * Loads the label and strips every colon, so a label such as "Cash:" shows as "Cash". A null
   * value becomes an empty string before the amount is set.
   */
  private final void setPaymentFirstLine(int res, String value) {
    String label = this.getResources().getString(res);
    String paymentLabel = StringsKt.replace(label, ":", "", false);
    // Unlike the second and third line versions, this one substitutes "" for a null value.
    this.setPaymentLine(this.getPaymentFirstLineTextView(), this.getPaymentFirstValueTextView(), paymentLabel, value == null ? "" : value);
  }

  /**
   * Takes a label already built by the caller, such as a card or cashless name, and turns null
   * label or amount into "".
   */
  private final void setPaymentFirstLines(String paymentLabel, String formattedAmount) {
    this.setPaymentLine(this.getPaymentFirstLineTextView(), this.getPaymentFirstValueTextView(),
            paymentLabel == null ? "" : paymentLabel, formattedAmount == null ? "" : formattedAmount);
  }

  /**
   * The label is always written, but the amount is written only when OrderManager says costs are
   * visible, so the payment amounts hide together with the order cost.
   */
  private final void setPaymentLine(TextView lineView, TextView valueView, String paymentLabel, String formattedAmount) {
    lineView.setText(paymentLabel);
    if (OrderManager.getInstance().isCostVisible()) {
      valueView.setText(formattedAmount);
    } else {
      valueView.setText(null);
    }

  }

  /**
   * Same colon stripping as the first line; the value is passed through as is, null included.
   */
  private final void setPaymentSecondLine(int res, String value) {
    String label = this.getResources().getString(res);
    String paymentLabel = StringsKt.replace(label, ":", "", false);
    this.setPaymentLine(this.getPaymentSecondLineTextView(), this.getPaymentSecondValueTextView(), paymentLabel, value);
  }

  private final void setPaymentSecondLines(String paymentLabel, String formattedAmount) {
    this.setPaymentLine(this.getPaymentSecondLineTextView(), this.getPaymentSecondValueTextView(),
            paymentLabel == null ? "" : paymentLabel, formattedAmount == null ? "" : formattedAmount);
  }

  /**
   * Third-line version of the same label-from-resource path; used for the card commission.
   */
  private final void setPaymentThirdLine(int res, String value) {
    String label = this.getResources().getString(res);
    String paymentLabel = StringsKt.replace(label, ":", "", false);
    this.setPaymentLine(this.getPaymentThirdLineTextView(), this.getPaymentThirdValueTextView(), paymentLabel, value);
  }

  private final void setPaymentThirdLines(String paymentLabel, String formattedAmount) {
    this.setPaymentLine(this.getPaymentThirdLineTextView(), this.getPaymentThirdValueTextView(),
            paymentLabel == null ? "" : paymentLabel, formattedAmount == null ? "" : formattedAmount);
  }

  /**
   * isEditable is read once here and captured by the lambdas, so handlers use the value from the
   * time of this call; refresh calls this again to pick up the current one. The pre-order
   * clickable has no bound field and is found by id.
   */
  private final void setClickListeners() {
    final boolean isEditable = OrderManager.getInstance().isOrderEditable();
    // Each lambda forwards to a static handler with this view, so the handlers can read newOrder
    // and the listener at click time.
    this.getTrackClickable().setOnClickListener(view -> onTrackClick(this, isEditable, view));
    // The tariff handler takes no isEditable; it relies only on canEditOrder and newOrder.
    this.getTariffClickable().setOnClickListener(view -> onTariffClick(this, view));
    this.getRequirementsClickable().setOnClickListener(view -> onRequirementsClick(this, isEditable, view));
    this.findViewById(R.id.pre_order_date_time_clickable).setOnClickListener(view -> onPreOrderTimeClick(this, isEditable, view));
    this.getCommentClickable().setOnClickListener(view -> onCommentClick(this, isEditable, view));
    this.getPhoneClickable().setOnClickListener(view -> onPhoneClick(this, isEditable, view));
  }

  /**
   * The track click goes through when the crew type allows route or address edits, is fake, or is
   * unknown, and also needs canEditTrack and address editing turned on in OrderManager. The
   * analytics event is logged whenever these pass, but the listener is told only when the order
   * was editable at listener setup.
   */
  private static final void onTrackClick(OrderDetailView detailView, boolean isEditable, View view) {
    CrewType selectedCrewType = detailView.getSelectedCrewType();
    // A null crew type counts as allowed, so a missing order state does not block route editing by
    // itself.
    if ((selectedCrewType != null && (selectedCrewType.allowsRouteEdit() || selectedCrewType.allowsAddressEdit() || selectedCrewType.isFake())
            || selectedCrewType == null) && detailView.canEditTrack() && OrderManager.getInstance().isAddressEditEnabled()) {
      detailView.openAddressEdit();
      if (isEditable) {
        Listener listener = detailView.getListener();
        if (listener != null) {
          listener.onTrackEdit();
        }
      }
    }

  }

  /**
   * Shows the order's phone only when it is non-empty, the saved phone is non-empty, and the two
   * differ; otherwise the row shows empty text. For example, the order phone equal to the
   * signed-in number shows "". A null order state returns without touching any view, and the
   * divider is shown only for pre-orders.
   */
  private final void updatePhoneView() {
    if (OrderManager.getInstance().isOtherPhoneEnabled()) {
      OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
      CharSequence savedPhone = AuthManager.getInstance().getPhone();
      if (orderDetails == null) {
        return;
      }

      String phoneText;
      if (orderDetails.getPhone() != null) {
        CharSequence phone = orderDetails.getPhone();
        // CharSequence lengths are checked before comparing so that empty strings fall to the
        // empty-text branch.
        if (phone.length() > 0 && savedPhone != null && savedPhone.length() > 0
                && !Objects.equals(orderDetails.getPhone(), savedPhone)) {
          phoneText = orderDetails.getPhone();
        } else {
          phoneText = "";
        }
      } else {
        phoneText = "";
      }

      this.getPhoneContentTextView().setText(phoneText);
      this.getPhoneTitleTextView().setVisibility(View.VISIBLE);
      this.getPhoneEditImageView().setVisibility(View.VISIBLE);
      this.getPhoneContentTextView().setVisibility(View.VISIBLE);
      // Returns early so that the GONE below applies only to orders that are not pre-orders.
      if (orderDetails.isPreOrder()) {
        this.getPhoneDivider().setVisibility(View.VISIBLE);
        return;
      }

      this.getPhoneDivider().setVisibility(View.GONE);
    } else {
      // When the other-phone feature is off, the whole row collapses, including the clickable
      // area, which the enabled branch never touches.
      this.getPhoneTitleTextView().setVisibility(View.GONE);
      this.getPhoneEditImageView().setVisibility(View.GONE);
      this.getPhoneContentTextView().setVisibility(View.GONE);
      this.getPhoneDivider().setVisibility(View.GONE);
      this.getPhoneClickable().setVisibility(View.GONE);
    }

  }

  /**
   * Picks the layout by bonus: a positive bonus amount puts bonuses on the first line and shifts
   * the card or cash lines down by one. Null options change nothing, so the lines keep the
   * defaults from updatePaymentVisibility.
   */
  private final void updatePaymentOptions() {
    PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
    if (options != null) {
      // getInvoiceParams reads the options again and dereferences them, so it must only run after
      // this null check.
      OrderStatisticsView.InvoiceParams params = this.getInvoiceParams();
      if (options.getBonusAmount() > 0.0) {
        this.setPaymentOptionsWithBonus(params);
      } else {
        this.setPaymentOptionsWithoutBonus(params);
      }

    }
  }

  /**
   * The tariff click requires canEditOrder or a new order. For a new order, it goes ahead even
   * when the crew group is missing or empty; the analytics event is logged before the listener is
   * told.
   */
  private static final void onTariffClick(OrderDetailView detailView, View view) {
    if (OrderManager.getInstance().canEditOrder() || detailView.newOrder) {
      CrewTypeGroup crewTypeGroup = CrewManager.getInstance().getCrewTypeGroup();
      Collection<CrewType> crews;
      if (crewTypeGroup == null) {
        crews = null;
      } else {
        crews = crewTypeGroup.getCrewTypes();
      }

      // The && binds tighter than ||, so this reads as "non-empty crew list, or new order".
      if (crews != null && !crews.isEmpty() || detailView.newOrder) {
        detailView.openCrewTypeEdit();
        Listener listener = detailView.getListener();
        if (listener != null) {
          listener.onTariffEdit();
        }
      }
    }

  }

  /**
   * Enabled states mirror the click-handler checks, so a disabled row never reaches its handler.
   * Runs early in refreshView, before updateRequirementsView may change newOrder, so it uses the
   * newOrder value from before this pass.
   */
  private final void updateClickableState() {
    CrewType selectedCrewType = this.getSelectedCrewType();
    if (selectedCrewType != null) {
      // With a crew type, the track row needs the crew type to allow route or address edits, or be
      // fake, and canEditTrack must also pass.
      this.getTrackClickable().setEnabled((selectedCrewType.allowsRouteEdit() || selectedCrewType.allowsAddressEdit() || selectedCrewType.isFake()) && this.canEditTrack());
    } else {
      // Without a resolved crew type, OrderManager's separate crew-less rule decides, again
      // overridden by newOrder.
      this.getTrackClickable().setEnabled(this.canEditTrackWithoutCrew());
    }

    this.getTariffClickable().setEnabled(OrderManager.getInstance().canEditOrder() || this.newOrder);
    // Requirements are enabled only when the selected crew type has at least one requirement and
    // the order can be edited.
    this.getRequirementsClickable().setEnabled(this.hasRequirementsForCrew() && (OrderManager.getInstance().canEditOrder() || this.newOrder));
    this.getCommentClickable().setEnabled(OrderManager.getInstance().canEditOrder() || this.newOrder);
    this.getPhoneClickable().setEnabled(OrderManager.getInstance().canEditOrder() || this.newOrder);
  }

  /**
   * Decides requirement-row visibility and the track icon, then applies the edit-icon set for the
   * current order state. Runs last in refreshView, so its icon choices override the VISIBLE icons
   * set by the comment, phone and pre-order updates earlier in the same pass. A null crew type
   * skips the first part entirely.
   */
  private final void updateRequirementsView() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    boolean isEditable = OrderManager.getInstance().isOrderEditable();
    CrewType selectedCrewType = this.getSelectedCrewType();
    String orderState = null;
    if (selectedCrewType != null) {
      List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(selectedCrewType);
      List<ExtraService> orderRequirements;
      if (orderDetails == null) {
        orderRequirements = null;
      } else {
        orderRequirements = orderDetails.getOrderRequirements();
      }

      // The row shows when the crew type has requirements and the order is editable, or when the
      // order already carries a requirement that is visible in the catalog (not an acceleration).
      if (requirements != null && !requirements.isEmpty() && isEditable
              || orderRequirements != null && !orderRequirements.isEmpty() && this.hasVisibleRequirements(orderRequirements, requirements)) {
        this.getRequirementsTitleTextView().setVisibility(View.VISIBLE);
        this.getRequirementsEditImageView().setVisibility(isEditable ? View.VISIBLE : View.INVISIBLE);
        this.getRequirementsLayout().setVisibility(View.VISIBLE);
        this.getRequirementsDivider().setVisibility(View.VISIBLE);
        this.getRequirementsClickable().setVisibility(View.VISIBLE);
      } else {
        this.getRequirementsTitleTextView().setVisibility(View.GONE);
        this.getRequirementsEditImageView().setVisibility(View.GONE);
        this.getRequirementsLayout().setVisibility(View.GONE);
        this.getRequirementsDivider().setVisibility(View.GONE);
        this.getRequirementsClickable().setVisibility(View.GONE);
      }

      ImageView trackEditImageView;
      Runnable runnable;
      // Track editing is blocked when the crew type allows neither route nor address edits and is
      // not fake, or when canEditTrack fails.
      if (!selectedCrewType.allowsRouteEdit() && !selectedCrewType.allowsAddressEdit() && !selectedCrewType.isFake() || !this.canEditTrack()) {
        this.getTrackClickable().setEnabled(false);
        trackEditImageView = this.getTrackEditImageView();
        runnable = () -> hideTrackEditIcon(this);
      } else {
        trackEditImageView = this.getTrackEditImageView();
        runnable = () -> checkTrackEditIcon(this);
      }

      // post queues the runnable on the view's message queue, so it runs after this whole pass. A
      // hide posted here therefore wins over the track icon that the updateEditIcons methods below
      // set through canEditTrack.
      trackEditImageView.post(runnable);
    }

    if (isEditable) {
      Order currentOrder = OrderManager.getInstance().getCurrentOrder();
      if (currentOrder != null) {
        orderState = currentOrder.getState();
      }

      if (orderState != null) {
        // A null state or a state not listed below leaves both newOrder and the edit icons as they
        // were before this pass.
        switch (orderState) {
          case "moving_to_source_address":
          // Shares the moving-to-source icon set with the moving state.
          case "crew_assigned":
            this.newOrder = false;
            this.updateEditIconsMovingToSource();
            break;
          case "crew_at_place":
            this.newOrder = false;
            this.updateEditIconsCrewAtPlace();
            break;
          case "in_queue":
            this.newOrder = false;
            this.updateEditIconsInQueue();
            break;
          case "new":
            // Setting newOrder here affects canEditTrack inside updateEditIconsNew, which reads it
            // right after.
            this.newOrder = true;
            this.updateEditIconsNew();
            break;
          case "client_inside":
            this.newOrder = false;
            this.updateEditIconsClientInside();
            break;
          // A refused driver keeps the new-order icons only if the order was already treated as
          // new; otherwise nothing is updated.
          case "driver_refused":
            if (this.newOrder) {
              this.updateEditIconsNew();
            }
            break;
          default:
            break;
        }
      }
    } else {
      // A read-only order skips the state switch and uses the default set, whatever the state.
      this.updateEditIconsDefault();
    }

  }

  /**
   * Asks RequirementsManager for the selected crew type's list; a null or empty result means there
   * is nothing to edit. Both the requirements click and the clickable state use it.
   */
  private final boolean hasRequirementsForCrew() {
    CrewType selectedCrewType = this.getSelectedCrewType();
    List<Requirement> currentRequirements = RequirementsManager.getInstance().getRequirements(selectedCrewType);
    return currentRequirements != null && !currentRequirements.isEmpty();
  }

  /**
   * newOrder overrides OrderManager's rule, so a new order always allows track edits.
   */
  private final boolean canEditTrack() {
    return OrderManager.getInstance().canEditTrack() || this.newOrder;
  }

  private final boolean canEditTrackWithoutCrew() {
    return OrderManager.getInstance().canEditTrackWithoutCrew() || this.newOrder;
  }

  private final String getCommentTitle() {
    String commentHint = this.getResources().getString(R.string.finish_order_comment_hint);
    return StringsKt.startsWith(commentHint, "", false) ? new Regex("").replace(commentHint, "") : commentHint;
  }

  /**
   * Resolves the order state's crew type id through CrewManager; a null id is looked up as 0, and
   * a missing order state returns null.
   */
  private final CrewType getSelectedCrewType() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    if (orderDetails == null) {
      return null;
    }

    Integer crewTypeId = orderDetails.getCrewTypeId();
    int crewId = crewTypeId == null ? 0 : crewTypeId;
    return CrewManager.getInstance().getCrewType(crewId);
  }

  /**
   * Rebuilds the requirement lines from the order state's requirement states. When none produce
   * text, it shows a "-" placeholder row if the crew type offers requirements and the order is
   * editable, and otherwise hides the section. A null order state leaves everything as it was.
   */
  private final void updateRequirementsList() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    boolean isEditable = OrderManager.getInstance().isOrderEditable();
    if (orderDetails != null) {
      List<String> requirementsItems = this.buildRequirementTexts(orderDetails.getRequirementStates());
      // Clearing first keeps repeated refreshes from piling up duplicate rows; both branches below
      // rely on it.
      this.getRequirementsLayout().removeAllViews();
      int editVisibility = View.INVISIBLE;
      ImageView requirementsEditImageView;
      if (requirementsItems != null && !requirementsItems.isEmpty()) {
        for (String requirementText : requirementsItems) {
          // A row is added only when a context exists; the loop skips that requirement when it
          // does not.
          if (this.getContext() != null) {
            Context context = this.getContext();
            TextView requirementView = this.createRequirementView(context);
            requirementView.setText(requirementText);
            this.getRequirementsLayout().addView(requirementView);
          }
        }

        this.getRequirementsLayout().setVisibility(View.VISIBLE);
        this.getRequirementsTitleTextView().setVisibility(View.VISIBLE);
        requirementsEditImageView = this.getRequirementsEditImageView();
        if (isEditable) {
          editVisibility = View.VISIBLE;
        }
      } else {
        Integer crewTypeId = orderDetails.getCrewTypeId();
        int crewId = crewTypeId == null ? 0 : crewTypeId;
        // A negative crew id returns right after the clear, leaving the layout empty but
        // visibilities unchanged.
        if (crewId < 0) {
          return;
        }

        CrewType foundCrewType = CrewManager.getInstance().getCrewType(crewId);
        // An unresolved crew type falls back to AllCrewsType, so the requirement list for all
        // crews decides whether the placeholder is shown.
        CrewType crewType = foundCrewType == null ? new AllCrewsType() : foundCrewType;
        List<Requirement> crewRequirements = RequirementsManager.getInstance().getRequirements(crewType);
        // Not editable means hiding the section even when requirements exist, since there would be
        // nothing to show or edit.
        if (crewRequirements == null || crewRequirements.isEmpty() || !isEditable) {
          this.getRequirementsLayout().setVisibility(View.GONE);
          this.getRequirementsTitleTextView().setVisibility(View.GONE);
          this.getRequirementsEditImageView().setVisibility(View.GONE);
          this.getRequirementsDivider().setVisibility(View.GONE);
          return;
        }

        Context context = this.getContext();
        TextView requirementView = this.createRequirementView(context);
        // The placeholder tells the user the section is editable but empty.
        requirementView.setText("-");
        this.getRequirementsLayout().addView(requirementView);
        this.getRequirementsLayout().setVisibility(View.VISIBLE);
        this.getRequirementsTitleTextView().setVisibility(View.VISIBLE);
        requirementsEditImageView = this.getRequirementsEditImageView();
        if (isEditable) {
          editVisibility = View.VISIBLE;
        }
      }

      // Reached by both filled and placeholder branches; the edit icon keeps its space even when
      // not editable.
      requirementsEditImageView.setVisibility(editVisibility);
      this.getRequirementsDivider().setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds one requirement row: full width and wrapped height (-1 and -2 are MATCH_PARENT and
   * WRAP_CONTENT), normal sans-serif style (0), at most two lines, ellipsized at the end.
   */
  private final EllipsizedTextView createRequirementView(Context context) {
    EllipsizedTextView requirementTextView = new EllipsizedTextView(context);
    requirementTextView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
    requirementTextView.setTypeface(Typeface.create("sans-serif", 0));
    requirementTextView.setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color));
    // Unit 0 is pixels, which matches getDimension returning an already scaled pixel size.
    requirementTextView.setTextSize(0, this.getResources().getDimension(R.dimen.secondary_text_size));
    requirementTextView.setMaxLines(2);
    requirementTextView.setEllipsize(TextUtils.TruncateAt.END);
    return requirementTextView;
  }

  /**
   * Names the card-type payment: the two wallet pay systems get a fixed name, and any other pay
   * system, null included, gets the card string. A card amount of zero or less returns "".
   */
  private final String getPaymentMethodLabel(OrderStatisticsView.InvoiceParams params) {
    if (params.cardAmount > 0.0) {
      OrdersHistoryItem.PaySystem paySystem = params.paySystem;
      if (paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY) {
        return "Google Pay";
      }
      if (paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY) {
        return "Apple Pay";
      }
      return this.getResources().getString(R.string.order_statistics_card);
    }
    return "";
  }

  /**
   * A cashless payment is labelled with the order remark passed in as the client name; a null or
   * empty remark falls back to the cashless string with colons removed.
   */
  private final String getPaymentLabel(String cashlessSource) {
    String paymentLabel = cashlessSource;
    if (TextUtils.isEmpty(cashlessSource)) {
      String cashlessLabel = this.getResources().getString(R.string.order_statistics_cashless);
      paymentLabel = StringsKt.replace(cashlessLabel, ":", "", false);
    }

    return paymentLabel;
  }

  /**
   * Payment lines without bonuses. A positive card amount gives the card on line one and the
   * commission on line two if positive. Otherwise cash and cashless both positive give cash then
   * cashless; cashless alone gives line one; cash alone gives the cash line. Each amount goes
   * through convertMoneyToTime in time mode and formatAmount otherwise.
   */
  private final void setPaymentOptionsWithoutBonus(OrderStatisticsView.InvoiceParams params) {
    PaymentManager provider = PaymentManager.getInstance();
    if (params.cardAmount > 0.0) {
      String paymentLabel;
      String formattedAmount;
      if (OrderManager.getInstance().isCostInTime()) {
        paymentLabel = this.getPaymentMethodLabel(params);
        formattedAmount = provider.convertMoneyToTime(params.cardAmount);
      } else {
        paymentLabel = this.getPaymentMethodLabel(params);
        formattedAmount = provider.formatAmount(params.cardAmount);
      }

      this.setPaymentFirstLines(paymentLabel, formattedAmount);
      this.getPaymentFirstLineTextView().setVisibility(View.VISIBLE);
      this.getPaymentFirstValueTextView().setVisibility(View.VISIBLE);
      // Written as a negated comparison so that a NaN commission also counts as no commission.
      if (!(params.cardCommission > 0.0)) {
        this.getPaymentSecondLineTextView().setVisibility(View.GONE);
        this.getPaymentSecondValueTextView().setVisibility(View.GONE);
      } else {
        String commission;
        if (OrderManager.getInstance().isCostInTime()) {
          commission = provider.convertMoneyToTime(params.cardCommission);
        } else {
          commission = provider.formatAmount(params.cardCommission);
        }

        this.setPaymentSecondLine(R.string.order_statistics_card_commission, commission);
        this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
      }
    } else {
      double cacheValue = params.cashAmount;
      // Both positive skips to the else branch with two lines; every other case puts a single line
      // on line one.
      if (!(cacheValue > 0.0) || !(params.cashlessAmount > 0.0)) {
        if (params.cashlessAmount > 0.0) {
          String paymentLabel;
          String formattedAmount;
          if (OrderManager.getInstance().isCostInTime()) {
            paymentLabel = this.getPaymentLabel(params.clientName);
            formattedAmount = provider.convertMoneyToTime(params.cashlessAmount);
          } else {
            paymentLabel = this.getPaymentLabel(params.clientName);
            formattedAmount = provider.formatAmount(params.cashlessAmount);
          }

          this.setPaymentFirstLines(paymentLabel, formattedAmount);
        } else {
          // With alwaysShowCash true, as the constructor sets it, zero cash and zero cashless
          // still produce a cash line with the formatted zero. The early return applies only when
          // the flag is false, and then lines two and three keep their INVISIBLE defaults.
          if (!(cacheValue > 0.0) && !this.alwaysShowCash) {
            return;
          }

          this.setPaymentFirstLine(R.string.order_statistics_cash, OrderManager.getInstance().isCostInTime()
                  ? provider.convertMoneyToTime(params.cashAmount) : provider.formatAmount(params.cashAmount));
        }

        this.getPaymentFirstLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentFirstValueTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondLineTextView().setVisibility(View.GONE);
        this.getPaymentSecondValueTextView().setVisibility(View.GONE);
      } else {
        // Cash goes first and cashless second when both are positive, so the cashless label is on
        // line two.
        this.setPaymentFirstLine(R.string.order_statistics_cash, OrderManager.getInstance().isCostInTime()
                ? provider.convertMoneyToTime(params.cashAmount) : provider.formatAmount(params.cashAmount));
        this.getPaymentFirstLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentFirstValueTextView().setVisibility(View.VISIBLE);
        String paymentLabel;
        String formattedAmount;
        if (OrderManager.getInstance().isCostInTime()) {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.convertMoneyToTime(params.cashlessAmount);
        } else {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.formatAmount(params.cashlessAmount);
        }

        this.setPaymentSecondLines(paymentLabel, formattedAmount);
        this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
      }
    }

    // The third pair is never used without bonuses, so it always collapses here.
    this.getPaymentThirdLineTextView().setVisibility(View.GONE);
    this.getPaymentThirdValueTextView().setVisibility(View.GONE);
  }

  /**
   * Payment lines with bonuses. Line one always shows the bonus count, formatted with
   * PaymentManager's float format rather than as money or time. Line two holds the card, both cash
   * and cashless, cashless alone, or cash alone, and line three holds the card commission or the
   * cashless part when needed.
   */
  private final void setPaymentOptionsWithBonus(OrderStatisticsView.InvoiceParams params) {
    PaymentManager provider = PaymentManager.getInstance();
    provider.getFloatFormat();
    String template = provider.getFloatFormat();
    // This String.format call passes no locale, so the bonus digits follow the default locale
    // rather than the LocaleProvider one used for the order cost.
    String bonusStr = String.format(template, params.bonuses);
    this.setPaymentFirstLine(R.string.order_statistics_bonuses, bonusStr);
    this.getPaymentFirstLineTextView().setVisibility(View.VISIBLE);
    this.getPaymentFirstValueTextView().setVisibility(View.VISIBLE);
    if (params.cardAmount > 0.0) {
      String paymentLabel;
      String formattedAmount;
      if (OrderManager.getInstance().isCostInTime()) {
        paymentLabel = this.getPaymentMethodLabel(params);
        formattedAmount = provider.convertMoneyToTime(params.cardAmount);
      } else {
        paymentLabel = this.getPaymentMethodLabel(params);
        formattedAmount = provider.formatAmount(params.cardAmount);
      }

      this.setPaymentSecondLines(paymentLabel, formattedAmount);
      this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
      this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
      // A commission of zero or less collapses line three; a positive one fills it and returns
      // early.
      if (!(params.cardCommission > 0.0)) {
        this.getPaymentThirdLineTextView().setVisibility(View.GONE);
        this.getPaymentThirdValueTextView().setVisibility(View.GONE);
      } else {
        String commission;
        if (OrderManager.getInstance().isCostInTime()) {
          commission = provider.convertMoneyToTime(params.cardCommission);
        } else {
          commission = provider.formatAmount(params.cardCommission);
        }

        this.setPaymentThirdLine(R.string.order_statistics_card_commission, commission);
        this.getPaymentThirdLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentThirdValueTextView().setVisibility(View.VISIBLE);
        // Returns before the final hides so the commission on line three stays visible.
        return;
      }
    } else {
      double cacheValue = params.cashAmount;
      // Both positive needs all three lines: bonus, cash, then cashless.
      if (cacheValue > 0.0 && params.cashlessAmount > 0.0) {
        String cashAmount;
        if (OrderManager.getInstance().isCostInTime()) {
          cashAmount = provider.convertMoneyToTime(params.cashAmount);
        } else {
          cashAmount = provider.formatAmount(params.cashAmount);
        }

        this.setPaymentSecondLine(R.string.order_statistics_cash, cashAmount);
        this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
        String paymentLabel;
        String formattedAmount;
        if (OrderManager.getInstance().isCostInTime()) {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.convertMoneyToTime(params.cashlessAmount);
        } else {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.formatAmount(params.cashlessAmount);
        }

        this.setPaymentThirdLines(paymentLabel, formattedAmount);
        this.getPaymentThirdLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentThirdValueTextView().setVisibility(View.VISIBLE);
        // Early return for the same reason as the commission case: line three is in use.
        return;
      }

      if (params.cashlessAmount > 0.0) {
        String paymentLabel;
        String formattedAmount;
        if (OrderManager.getInstance().isCostInTime()) {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.convertMoneyToTime(params.cashlessAmount);
        } else {
          paymentLabel = this.getPaymentLabel(params.clientName);
          formattedAmount = provider.formatAmount(params.cashlessAmount);
        }

        this.setPaymentSecondLines(paymentLabel, formattedAmount);
        this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
      } else if (!(cacheValue > 0.0)) {
        this.getPaymentSecondLineTextView().setVisibility(View.GONE);
        this.getPaymentSecondValueTextView().setVisibility(View.GONE);
      } else {
        String cashAmount;
        if (OrderManager.getInstance().isCostInTime()) {
          cashAmount = provider.convertMoneyToTime(params.cashAmount);
        } else {
          cashAmount = provider.formatAmount(params.cashAmount);
        }

        this.setPaymentSecondLine(R.string.order_statistics_cash, cashAmount);
        this.getPaymentSecondLineTextView().setVisibility(View.VISIBLE);
        this.getPaymentSecondValueTextView().setVisibility(View.VISIBLE);
      }
    }

    // Reached by every path that leaves line three unused.
    this.getPaymentThirdLineTextView().setVisibility(View.GONE);
    this.getPaymentThirdValueTextView().setVisibility(View.GONE);
  }

  /**
   * Packs the payment amounts with the current order's remark and pay system into InvoiceParams.
   * Payment options must be non-null since they are read without a check; updatePaymentOptions
   * ensures this. Without a current order, the name and pay system are null.
   */
  private final OrderStatisticsView.InvoiceParams getInvoiceParams() {
    PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
    double bonus = options.getBonusAmount();
    double cash = options.getCashAmount();
    double cashless = options.getCashlessAmount();
    double card = options.getCardAmount();
    double commission = options.getCommissionAmount();
    Order order = OrderManager.getInstance().getCurrentOrder();
    String cashlessName;
    OrdersHistoryItem.PaySystem paySystem;
    if (order != null) {
      cashlessName = order.getRemark();
      // The wallet flag is checked before the card flag, so an order with both set is labelled as
      // the wallet.
      paySystem = order.isPaidByGooglePay() ? OrdersHistoryItem.PaySystem.GOOGLE_PAY
              : order.isPaidByCard() ? OrdersHistoryItem.PaySystem.CARD : null;
    } else {
      cashlessName = null;
      paySystem = null;
    }

    return new OrderStatisticsView.InvoiceParams(bonus, cash, cashless, card, commission, cashlessName, paySystem);
  }

  /**
   * With comments enabled, shows the comment, or "-" when it is null or empty, and makes the row
   * visible; a null order state leaves the views untouched. With comments disabled, the whole row
   * collapses, including the clickable area.
   */
  private final void updateCommentView() {
    if (OrderManager.getInstance().isCommentEnabled()) {
      OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
      if (orderDetails != null) {
        if (orderDetails.getComment() != null) {
          CharSequence comment = orderDetails.getComment();
          // Empty and null both end as "-", so the row never shows blank content.
          if (comment.length() > 0) {
            this.getCommentContentTextView().setText(orderDetails.getComment());
          } else {
            this.getCommentContentTextView().setText("-");
          }
        } else {
          this.getCommentContentTextView().setText("-");
        }

        this.getCommentTitleTextView().setVisibility(View.VISIBLE);
        this.getCommentContentTextView().setVisibility(View.VISIBLE);
        this.getCommentEditImageView().setVisibility(View.VISIBLE);
        this.getCommentDivider().setVisibility(View.VISIBLE);
      }
    } else {
      this.getCommentTitleTextView().setVisibility(View.GONE);
      this.getCommentContentTextView().setVisibility(View.GONE);
      this.getCommentEditImageView().setVisibility(View.GONE);
      this.getCommentDivider().setVisibility(View.GONE);
      this.getCommentClickable().setVisibility(View.GONE);
    }

  }

  private static final void checkTrackEditIcon(OrderDetailView detailView) {
    detailView.getTrackEditImageView().getVisibility();
    detailView.canEditTrack();
  }

  /**
   * Static so the runnable posted in updateRequirementsView can call it with the view; INVISIBLE
   * keeps the icon's space in the row.
   */
  private static final void hideTrackEditIcon(OrderDetailView detailView) {
    detailView.getTrackEditImageView().setVisibility(View.INVISIBLE);
  }

  /**
   * Uses the same check as the requirements clickable's enabled state. Unlike the track and tariff
   * handlers, it tells the listener before logging the analytics event; isEditable is not
   * consulted.
   */
  private static final void onRequirementsClick(OrderDetailView detailView, boolean isEditable, View view) {
    if (detailView.hasRequirementsForCrew() && (OrderManager.getInstance().canEditOrder() || detailView.newOrder)) {
      Listener listener = detailView.getListener();
      if (listener != null) {
        listener.onRequirementsEdit();
      }

      detailView.openRequirementsEdit();

    }
  }

  /**
   * Allowed only while a current order exists with no crew assigned, and only for a pre-order or a
   * new order; the captured isEditable is ignored.
   */
  private static final void onPreOrderTimeClick(OrderDetailView detailView, boolean isEditable, View view) {
    Order selectedOrder = OrderManager.getInstance().getCurrentOrder();
    if (selectedOrder != null && selectedOrder.getCrew() == null && (detailView.isPreOrder() || detailView.newOrder)) {
      Listener listener = detailView.getListener();
      if (listener != null) {
        listener.onPreOrderTimeEdit();
      }

      detailView.openTimeEdit();

    }
  }

  /**
   * Needs the order to be editable at listener setup as well as editable now or new; no analytics
   * event is logged for comment edits.
   */
  private static final void onCommentClick(OrderDetailView detailView, boolean isEditable, View view) {
    if ((OrderManager.getInstance().canEditOrder() || detailView.newOrder) && isEditable) {
      Listener listener = detailView.getListener();
      if (listener != null) {
        listener.onCommentEdit();
      }

    }
  }

  /**
   * Phone edits are offered only for new orders that were editable when the listeners were set.
   */
  private static final void onPhoneClick(OrderDetailView detailView, boolean isEditable, View view) {
    if (detailView.newOrder && isEditable) {
      Listener listener = detailView.getListener();
      if (listener != null) {
        listener.onPhoneEdit();
      }

    }
  }

  /**
   * The open methods only log a named analytics event with an empty bundle; opening the actual
   * editor is left to the listener.
   */
  private final void openTimeEdit() {
    AnalyticsTracker.getInstance().logEventBc("on_order_time_edit", new Bundle());
  }

  private final void openCrewTypeEdit() {
    AnalyticsTracker.getInstance().logEventBc("on_order_crew_type_edit", new Bundle());
  }

  private final void openAddressEdit() {
    AnalyticsTracker.getInstance().logEventBc("on_order_address_edit", new Bundle());
  }

  private final void openRequirementsEdit() {
    AnalyticsTracker.getInstance().logEventBc("on_order_requirements_edit", new Bundle());
  }

  /**
   * For pre-orders, shows the title, edit icon and formatted time, writing the time only when both
   * the time and the pre-order address are present; otherwise the previous text stays.
   * Non-pre-orders collapse all three, and a null order state changes nothing.
   */
  private final void updatePreOrderView() {
    OrderDetails orderDetails = OrderManager.getInstance().getOrderState();
    if (orderDetails != null) {
      if (orderDetails.isPreOrder()) {
        String preOrderTime = orderDetails.getPreOrderTime();
        Object preOrderAddress = orderDetails.getPreOrderAddress();
        if (preOrderTime != null && preOrderAddress != null) {
          this.getPreOrderDateTimeTextView().setText(DateUtils.formatPreorderTime(orderDetails, false));
        }

        this.getPreOrderTitleTextView().setVisibility(View.VISIBLE);
        this.getPreOrderTimeEditImageView().setVisibility(View.VISIBLE);
        this.getPreOrderDateTimeTextView().setVisibility(View.VISIBLE);
      } else {
        this.getPreOrderTitleTextView().setVisibility(View.GONE);
        this.getPreOrderTimeEditImageView().setVisibility(View.GONE);
        this.getPreOrderDateTimeTextView().setVisibility(View.GONE);
      }

    }
  }

  /**
   * Turns the order's requirement states into display lines in catalog order, not order order.
   * Acceleration entries, entries without a value type, and entries absent from the order are
   * skipped. A null or empty input, a missing catalog or missing catalog items return null, which
   * updateRequirementsList treats like an empty list.
   */
  private final List<String> buildRequirementTexts(List<? extends ExtraService> orderRequirements) {
    if (orderRequirements != null && !orderRequirements.isEmpty()) {
      ArrayList<String> requirementsCaption = new ArrayList<>();
      RequirementsCatalog catalog = RequirementsManager.getInstance().getCatalog();
      if (catalog == null) {
        return null;
      }

      Iterable<Requirement> items = catalog.getItems();
      if (items == null) {
        return null;
      }

      for (Requirement requirement : items) {
        if (requirement.isAcceleration()) {
          continue;
        }

        Requirement.Value value = requirement.getValue();
        // getValue is dereferenced directly, so each catalog requirement is expected to carry a
        // value.
        Requirement.ValueType valueType = value.getValueType();
        if (valueType == null) {
          continue;
        }

        // Matches the catalog entry to the order's state for the same requirement; no match means
        // the order does not use it.
        ExtraService orderRequirement = OrdersHistoryItem.getTheSameRequirementForState((List) orderRequirements, requirement);
        if (orderRequirement == null) {
          continue;
        }

        switch (valueType) {
          case BOOL: {
            boolean flag;
            if (orderRequirement.getBoolValue() != null) {
              flag = orderRequirement.getBoolValue();
            } else {
              flag = false;
            }

            // Only a true flag adds a line; false and null add nothing.
            if (flag) {
              requirementsCaption.add(requirement.getName());
            }
            break;
          }
          case NUM: {
            Double number;
            if (orderRequirement.getNumValue() != null) {
              number = orderRequirement.getNumValue();
            } else {
              number = 0.0;
            }

            double currentValue = number.doubleValue();
            // Decimal requirements always produce a line; integer ones below produce a line only
            // when they differ from the default.
            if (value.isDecimalValue()) {
              String currentText = String.valueOf(currentValue);
              if (!TextUtils.isEmpty(currentText)) {
                float floatValue = (float) currentValue;
                String caption;
                // Decimal places are counted on the float form; zero places uses the integer
                // format instead, so 3.0 prints like a whole number.
                if (NumberUtils.getDecimalPlaces(floatValue) > 0) {
                  int decimalPlaces = NumberUtils.getDecimalPlaces(floatValue);
                  DecimalFormat format = decimalFormat;
                  format.setMinimumFractionDigits(decimalPlaces);
                  DecimalTextFormatter formatter = new DecimalTextFormatter(format, decimalPlaces);
                  String current = formatter.format(currentText, currentValue);
                  // The fraction length is measured after the formatter's separator. For example,
                  // with 2 places, "1.5" has a fraction of length 1 and gets one "0", giving
                  // "1.50"; "1." ends with the separator and gets two.
                  int separatorIndex = StringsKt.indexOf(current, format.getDecimalFormatSymbols().getDecimalSeparator(), 0, false);
                  int fractionLength = current.substring(separatorIndex + 1).length();
                  String decimalSeparator = NumberUtils.getDecimalSeparator();
                  // Pads the fraction with zeros up to the number of decimal places
                  if (StringsKt.endsWith(current, decimalSeparator, false)) {
                    String padded = current + StringUtils.repeat("0", decimalPlaces);
                    caption = String.format("", requirement.getName(), padded);
                  } else if (fractionLength < decimalPlaces) {
                    String padded = current + StringUtils.repeat("0", decimalPlaces - fractionLength);
                    caption = String.format("", requirement.getName(), padded);
                  } else {
                    caption = String.format("", requirement.getName(), formatter.format(currentText, currentValue));
                  }
                } else {
                  caption = String.format("", requirement.getName(), integerFormat.format((long) currentValue));
                }

                requirementsCaption.add(caption);
              }
              break;
            }

            // Both the default and the order value are truncated to long before comparing. For
            // example, a default of 1.0 with 3.0 adds a line, while 1.0 adds none.
            long defaultValue = (long) value.getDecimalValue();
            long longValue = (long) currentValue;
            if (defaultValue != longValue) {
              requirementsCaption.add(String.format("", requirement.getName(), integerFormat.format(longValue)));
            }
            break;
          }
          case NUM_LIST: {
            Double numValue;
            if (orderRequirement.getNumValue() != null) {
              numValue = orderRequirement.getNumValue();
            } else {
              numValue = 0.0;
            }

            if (numValue != null) {
              int intValue = (int) numValue.doubleValue();
              // A whole number is compared exactly with the default. A fractional value is
              // compared after truncating both: a default of 2.0 with 2.5 gives 2 against 2 and no
              // line, while 3.5 adds one.
              if (numValue.doubleValue() - intValue == 0.0) {
                if (value.getDecimalValue() != numValue.doubleValue()) {
                  requirementsCaption.add(String.format("", requirement.getName(), integerFormat.format((long) numValue.doubleValue())));
                }
              } else if ((long) value.getDecimalValue() != (long) numValue.doubleValue()) {
                String valueText = numValue.toString();
                if (!TextUtils.isEmpty(valueText)) {
                  // The decimal places come from the float form of the value, as in the NUM case,
                  // and go to a new formatter over the shared decimal format.
                  int decimalPlaces = NumberUtils.getDecimalPlaces((float) numValue.doubleValue());
                  DecimalTextFormatter formatter = new DecimalTextFormatter(decimalFormat, decimalPlaces);
                  requirementsCaption.add(String.format("", requirement.getName(), formatter.format(valueText, numValue.doubleValue())));
                }
              }
            }
            break;
          }
          case ENUM: {
            Double index;
            if (orderRequirement.getNumValue() != null) {
              index = orderRequirement.getNumValue();
            } else {
              index = 0.0;
            }

            List<String> typeStrListValues = value.getTypeStrListValues();
            if (typeStrListValues != null) {
              double size = typeStrListValues.size();
              // The numeric value is used as the list index and must be below the list size. For
              // example, a list of three with index 2.0 picks the third entry, while 3.0 is
              // skipped.
              if (size > index) {
                String enumValue = typeStrListValues.get((int) index.doubleValue());
                if (enumValue != null) {
                  // An empty entry shows as "-"; a null entry adds no line.
                  if (TextUtils.isEmpty(enumValue)) {
                    enumValue = "-";
                  }
                  requirementsCaption.add(String.format("", requirement.getName(), enumValue));
                }
              }
            }
            break;
          }
          case STR: {
            CharSequence text = orderRequirement.getStrValue();
            if (text == null) {
              text = "";
            }

            // A null string value is treated as empty, and empty strings add no line.
            if (text.length() > 0) {
              requirementsCaption.add(String.format("", requirement.getName(), text));
            }
            break;
          }
          default:
            break;
        }
      }

      return requirementsCaption;
    }

    return null;
  }

  public final void setNewOrder() {
    // Click handlers read the flag at click time, so they change at once; enabled states and edit
    // icons change only on the next refreshView.
    this.newOrder = true;
  }

  public final void refresh() {
    this.setClickListeners(); // "editable" as the order now is: its screen may open before its first state
    this.refreshView();
  }

  // Shows the order again as it is being updated
  public final void startUpdating() {
    this.refreshView();
  }

  /**
   * These accessors expose the bound views. A setter replaces the reference that every update
   * method reads through its getter, so a swapped view is filled on the next pass.
   */
  public final ConstraintLayout getRoot() {
    return this.root;
  }

  public final void setRoot(ConstraintLayout root) {
    this.root = root;
  }

  public final View getTrackClickable() {
    return this.trackClickable;
  }

  public final void setTrackClickable(View trackClickable) {
    this.trackClickable = trackClickable;
  }

  public final ImageView getTrackEditImageView() {
    return this.trackEditImageView;
  }

  public final void setTrackEditImageView(ImageView trackEditImageView) {
    this.trackEditImageView = trackEditImageView;
  }

  public final TextView getTrackTitleTextView() {
    return this.trackTitleTextView;
  }

  public final void setTrackTitleTextView(TextView trackTitleTextView) {
    this.trackTitleTextView = trackTitleTextView;
  }

  public final OrdersHistoryAddressView getOrdersAddressView() {
    return this.ordersAddressView;
  }

  public final void setOrdersAddressView(OrdersHistoryAddressView ordersAddressView) {
    this.ordersAddressView = ordersAddressView;
  }

  public final View getTariffClickable() {
    return this.tariffClickable;
  }

  public final void setTariffClickable(View tariffClickable) {
    this.tariffClickable = tariffClickable;
  }

  public final TextView getTariffNameTextView() {
    return this.tariffNameTextView;
  }

  public final void setTariffNameTextView(TextView tariffNameTextView) {
    this.tariffNameTextView = tariffNameTextView;
  }

  public final TextView getTariffTitleTextView() {
    return this.tariffTitleTextView;
  }

  public final void setTariffTitleTextView(TextView tariffTitleTextView) {
    this.tariffTitleTextView = tariffTitleTextView;
  }

  public final ImageView getTariffEditImageView() {
    return this.tariffEditImageView;
  }

  public final void setTariffEditImageView(ImageView tariffEditImageView) {
    this.tariffEditImageView = tariffEditImageView;
  }

  public final ImageView getPaymentIcon() {
    return this.paymentIcon;
  }

  public final void setPaymentIcon(ImageView paymentIcon) {
    this.paymentIcon = paymentIcon;
  }

  public final TextView getPaymentTitleTextView() {
    return this.paymentTitleTextView;
  }

  public final void setPaymentTitleTextView(TextView paymentTitleTextView) {
    this.paymentTitleTextView = paymentTitleTextView;
  }

  public final TextView getPaymentFirstLineTextView() {
    return this.paymentFirstLineTextView;
  }

  public final void setPaymentFirstLineTextView(TextView paymentFirstLineTextView) {
    this.paymentFirstLineTextView = paymentFirstLineTextView;
  }

  public final TextView getPaymentFirstValueTextView() {
    return this.paymentFirstValueTextView;
  }

  public final void setPaymentFirstValueTextView(TextView paymentFirstValueTextView) {
    this.paymentFirstValueTextView = paymentFirstValueTextView;
  }

  public final TextView getPaymentSecondLineTextView() {
    return this.paymentSecondLineTextView;
  }

  public final void setPaymentSecondLineTextView(TextView paymentSecondLineTextView) {
    this.paymentSecondLineTextView = paymentSecondLineTextView;
  }

  public final TextView getPaymentSecondValueTextView() {
    return this.paymentSecondValueTextView;
  }

  public final void setPaymentSecondValueTextView(TextView paymentSecondValueTextView) {
    this.paymentSecondValueTextView = paymentSecondValueTextView;
  }

  public final TextView getPaymentThirdLineTextView() {
    return this.paymentThirdLineTextView;
  }

  public final void setPaymentThirdLineTextView(TextView paymentThirdLineTextView) {
    this.paymentThirdLineTextView = paymentThirdLineTextView;
  }

  public final TextView getPaymentThirdValueTextView() {
    return this.paymentThirdValueTextView;
  }

  public final void setPaymentThirdValueTextView(TextView paymentThirdValueTextView) {
    this.paymentThirdValueTextView = paymentThirdValueTextView;
  }

  public final TextView getOrderCostTextView() {
    return this.orderCostTextView;
  }

  public final void setOrderCostTextView(TextView orderCostTextView) {
    this.orderCostTextView = orderCostTextView;
  }

  public final TextView getRequirementsTitleTextView() {
    return this.requirementsTitleTextView;
  }

  public final void setRequirementsTitleTextView(TextView requirementsTitleTextView) {
    this.requirementsTitleTextView = requirementsTitleTextView;
  }

  public final ImageView getRequirementsEditImageView() {
    return this.requirementsEditImageView;
  }

  public final void setRequirementsEditImageView(ImageView requirementsEditImageView) {
    this.requirementsEditImageView = requirementsEditImageView;
  }

  public final LinearLayout getRequirementsLayout() {
    return this.requirementsLayout;
  }

  public final void setRequirementsLayout(LinearLayout requirementsLayout) {
    this.requirementsLayout = requirementsLayout;
  }

  public final TextView getPreOrderTitleTextView() {
    return this.preOrderTitleTextView;
  }

  public final void setPreOrderTitleTextView(TextView preOrderTitleTextView) {
    this.preOrderTitleTextView = preOrderTitleTextView;
  }

  public final TextView getPreOrderDateTimeTextView() {
    return this.preOrderDateTimeTextView;
  }

  public final void setPreOrderDateTimeTextView(TextView preOrderDateTimeTextView) {
    this.preOrderDateTimeTextView = preOrderDateTimeTextView;
  }

  public final View getPhoneClickable() {
    return this.phoneClickable;
  }

  public final void setPhoneClickable(View phoneClickable) {
    this.phoneClickable = phoneClickable;
  }

  public final TextView getPhoneTitleTextView() {
    return this.phoneTitleTextView;
  }

  public final void setPhoneTitleTextView(TextView phoneTitleTextView) {
    this.phoneTitleTextView = phoneTitleTextView;
  }

  public final TextView getPhoneContentTextView() {
    return this.phoneContentTextView;
  }

  public final void setPhoneContentTextView(TextView phoneContentTextView) {
    this.phoneContentTextView = phoneContentTextView;
  }

  public final ImageView getPhoneEditImageView() {
    return this.phoneEditImageView;
  }

  public final void setPhoneEditImageView(ImageView phoneEditImageView) {
    this.phoneEditImageView = phoneEditImageView;
  }

  public final View getCommentClickable() {
    return this.commentClickable;
  }

  public final void setCommentClickable(View commentClickable) {
    this.commentClickable = commentClickable;
  }

  public final TextView getCommentTitleTextView() {
    return this.commentTitleTextView;
  }

  public final void setCommentTitleTextView(TextView commentTitleTextView) {
    this.commentTitleTextView = commentTitleTextView;
  }

  public final TextView getCommentContentTextView() {
    return this.commentContentTextView;
  }

  public final void setCommentContentTextView(TextView commentContentTextView) {
    this.commentContentTextView = commentContentTextView;
  }

  public final ImageView getCommentEditImageView() {
    return this.commentEditImageView;
  }

  public final void setCommentEditImageView(ImageView commentEditImageView) {
    this.commentEditImageView = commentEditImageView;
  }

  public final ImageView getPreOrderTimeEditImageView() {
    return this.preOrderTimeEditImageView;
  }

  public final void setPreOrderTimeEditImageView(ImageView preOrderTimeEditImageView) {
    this.preOrderTimeEditImageView = preOrderTimeEditImageView;
  }

  public final View getRequirementsClickable() {
    return this.requirementsClickable;
  }

  public final void setRequirementsClickable(View requirementsClickable) {
    this.requirementsClickable = requirementsClickable;
  }

  public final View getPaymentDivider() {
    return this.paymentDivider;
  }

  public final void setPaymentDivider(View paymentDivider) {
    this.paymentDivider = paymentDivider;
  }

  public final View getRequirementsDivider() {
    return this.requirementsDivider;
  }

  public final void setRequirementsDivider(View requirementsDivider) {
    this.requirementsDivider = requirementsDivider;
  }

  public final View getPhoneDivider() {
    return this.phoneDivider;
  }

  public final void setPhoneDivider(View phoneDivider) {
    this.phoneDivider = phoneDivider;
  }

  public final View getCommentDivider() {
    return this.commentDivider;
  }

  public final void setCommentDivider(View commentDivider) {
    this.commentDivider = commentDivider;
  }

  /**
   * May be set to null; every handler checks before calling.
   */
  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  public final Listener getListener() {
    return this.listener;
  }

  /**
   * The address view is redrawn first and then again inside updateOrdersAddress with the current
   * state. Clickable states run before the content updates, and updateRequirementsView runs last
   * so its state-specific icons override the VISIBLE ones set by the comment, phone and pre-order
   * updates.
   */
  @Override
  protected void refreshView() {
    this.getOrdersAddressView().updateView();
    this.updateClickableState();
    this.updateOrdersAddress();
    this.updateTariffName();
    this.updateOrderCost();
    this.updatePaymentVisibility();
    this.updateRequirementsList();
    this.updatePreOrderView();
    this.updateCommentView();
    this.updatePhoneView();
    this.updateRequirementsView();
  }

  public OrderDetailView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Assigned before init because init fills the payment lines; if init ran first, this final
    // field would still read false and a zero-cash order would leave the first line unset.
    this.alwaysShowCash = true;
    this.init();
  }
}
