/*
 * Looks up the views of an order status panel by id under a source view and assigns them to an
 * OrderStatusView's fields. Every lookup is required. In ButterKnife, a missing id, or a typed id
 * found on a view of another class, throws IllegalStateException naming the field, and stops the
 * remaining assignments.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the @BindView fields of OrderStatusView (ButterKnife.bind finds this class by its name).
 */
public final class OrderStatusView_ViewBinding implements Unbinder {
  /**
   * The five action buttons (cancel, driver call, acceleration, chat, client coming) are bound as
   * ConstraintLayout, so those layout elements must be that class. flapView and the three dividers
   * accept any view.
   */
  public OrderStatusView_ViewBinding(OrderStatusView target, View source) {
    target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
    target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.crew_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.flapView = Utils.findRequiredView(source, R.id.crew_flap, "field 'flapView'");
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'cancelButton'", ConstraintLayout.class);
    target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
    target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
    target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
    target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_is_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
    target.msgCount = Utils.findRequiredViewAsType(source, R.id.order_status_msg_count, "field 'msgCount'", TextView.class);
    // Several field names differ from their ids, for example guidelineStart from order_start_pos
    // and topDivider from order_start_pos_top_part_sep, so a search by field name will not find
    // the layout element.
    target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.order_start_pos, "field 'guidelineStart'", Guideline.class);
    target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.order_end_pos, "field 'guidelineEnd'", Guideline.class);
    target.topDivider = Utils.findRequiredView(source, R.id.order_start_pos_top_part_sep, "field 'topDivider'");
    target.bottomDivider = Utils.findRequiredView(source, R.id.order_top_bottom_sep, "field 'bottomDivider'");
    // crewAvailable must be an ImageView, and the lookups before it must all succeed for it to be
    // set.
    target.crewAvailable = Utils.findRequiredViewAsType(source, R.id.crew_available, "field 'crewAvailable'", ImageView.class);
    target.largeDivider = Utils.findRequiredView(source, R.id.tabs_large_sep, "field 'largeDivider'");
  }

  @Override
  public void unbind() {
  }
}
