/*
 * Wires the views of an order detail layout into the fields of an OrderDetailView and later clears
 * them. The constructor looks up each id under the given source view and assigns the match to the
 * target's field of the same role. unbind drops every one of those references and the hold on the
 * target. The target reference is the only state: the constructor sets it and the first unbind
 * empties it, so a binding is made once and unbound once, and a second unbind throws.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public final class OrderDetailView_ViewBinding implements Unbinder {

    /**
     * The view whose fields were filled; it becomes null once unbind has run, which is how a
     * repeated unbind is detected.
     */
    private OrderDetailView target;

    /**
     * Every lookup runs against source, so source must contain every listed id. In ButterKnife, a
     * lookup that finds no view, or finds a view of another class than the one asked for, throws
     * IllegalStateException with the quoted field description. The layout and the field types must
     * therefore stay in step. The first failing id stops binding and leaves the later fields
     * unset.
     */
    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        this.target = target;
        // The root must be a ConstraintLayout in the layout; the typed lookups check the class,
        // the untyped ones below do not.
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        // The clickable areas and the four dividers are bound as plain View, so any view class
        // with those ids satisfies them.
        target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
        target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_image_view, "field 'trackEditImageView'", ImageView.class);
        target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title_text_view, "field 'trackTitleTextView'", TextView.class);
        // This element must be an OrdersHistoryAddressView in the layout, not just any view, or
        // the class check fails.
        target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.orders_address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
        target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name_text_view, "field 'tariffNameTextView'", TextView.class);
        target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title_text_view, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_image_view, "field 'tariffEditImageView'", ImageView.class);
        // The payment block has an icon, a title and exactly three fixed label/value text pairs; a
        // layout with fewer rows fails at the first missing id.
        target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title_text_view, "field 'paymentTitleTextView'", TextView.class);
        target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_first_line_text_view, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_first_value_text_view, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_second_line_text_view, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_second_value_text_view, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_third_line_text_view, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_third_value_text_view, "field 'paymentThirdValueTextView'", TextView.class);
        target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost_text_view, "field 'orderCostTextView'", TextView.class);
        target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title_text_view, "field 'requirementsTitleTextView'", TextView.class);
        target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_edit_image_view, "field 'requirementsEditImageView'", ImageView.class);
        // requirementsLayout must be a LinearLayout in the layout for its typed lookup to pass.
        target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.requirements_layout, "field 'requirementsLayout'", LinearLayout.class);
        // The pre-order edit icon is bound further down, out of layout order; lookup order only
        // decides which missing id is reported first.
        target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title_text_view, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time_text_view, "field 'preOrderDateTimeTextView'", TextView.class);
        target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title_text_view, "field 'phoneTitleTextView'", TextView.class);
        target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content_text_view, "field 'phoneContentTextView'", TextView.class);
        target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_image_view, "field 'phoneEditImageView'", ImageView.class);
        target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title_text_view, "field 'commentTitleTextView'", TextView.class);
        target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content_text_view, "field 'commentContentTextView'", TextView.class);
        target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_image_view, "field 'commentEditImageView'", ImageView.class);
        target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_time_edit_image_view, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        // The dividers for payment, requirements, phone and comment are bound last and take any
        // view class.
        target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
        target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
        target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
    }

    /**
     * Each field the constructor sets is cleared here, so the views can be collected once nothing
     * else holds them. Any field added to the constructor needs a matching line here.
     */
    @Override
    public void unbind() {
        OrderDetailView target = this.target;
        // A second call finds target already null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The binding lets go of the view before its fields are cleared, so it cannot be used
        // again.
        this.target = null;

        target.root = null;
        target.trackClickable = null;
        target.trackEditImageView = null;
        target.trackTitleTextView = null;
        target.ordersAddressView = null;
        target.tariffClickable = null;
        target.tariffNameTextView = null;
        target.tariffTitleTextView = null;
        target.tariffEditImageView = null;
        target.paymentIcon = null;
        target.paymentTitleTextView = null;
        target.paymentFirstLineTextView = null;
        target.paymentFirstValueTextView = null;
        target.paymentSecondLineTextView = null;
        target.paymentSecondValueTextView = null;
        target.paymentThirdLineTextView = null;
        target.paymentThirdValueTextView = null;
        target.orderCostTextView = null;
        target.requirementsTitleTextView = null;
        target.requirementsEditImageView = null;
        target.requirementsLayout = null;
        target.preOrderTitleTextView = null;
        target.preOrderDateTimeTextView = null;
        target.phoneClickable = null;
        target.phoneTitleTextView = null;
        target.phoneContentTextView = null;
        target.phoneEditImageView = null;
        target.commentClickable = null;
        target.commentTitleTextView = null;
        target.commentContentTextView = null;
        target.commentEditImageView = null;
        target.preOrderTimeEditImageView = null;
        target.requirementsClickable = null;
        target.paymentDivider = null;
        target.requirementsDivider = null;
        target.phoneDivider = null;
        target.commentDivider = null;
    }
}
