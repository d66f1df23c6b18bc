package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;

/**
 * The pre-order page: the order is either for now or for a chosen time inside the pre-order
 * range. For an order not yet created the choice goes to the draft; for a created order to the
 * details being edited.
 */
public class MenuSelectPreOrderView extends MenuBaseView {

    // A pre-order starts no sooner than this and no later than the range in days.
    private static final int MIN_LEAD_MINUTES = 15;
    private static final int MAX_DAYS = 30;
    private static final int MAX_DAYS_EXTENDED = 90;

    /**
     * Callbacks of the pre-order page. Hosts override the ones they need.
     */
    public interface PreOrderListener {
        // The order was switched between now and a pre-order.
        default void onPreOrderChanged() {
        }

        // A pre-order time was chosen.
        default void onPreOrderTimeChanged() {
        }

        default void onOrderChanged() {
        }

        // The user is done with the time and moves on.
        default void onTabChangeRequested() {
        }

        default void onMenuClosed() {
        }
    }

    /**
     * The times a pre-order may have.
     */
    public static class PreOrderRange {

        private PreOrderRange() {
        }

        public static Calendar getMinDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, MIN_LEAD_MINUTES);
            return calendar;
        }

        /**
         * The latest pre-order time; the extended range is longer.
         */
        public static Calendar getMaxDate(boolean extended) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, extended ? MAX_DAYS_EXTENDED : MAX_DAYS);
            return calendar;
        }
    }

    /**
     * The bounds for the date and time pickers: the pre-order range, up to the end of its last day.
     */
    public static class DateRange {

        private DateRange() {
        }

        public static Calendar getMinDate() {
            return PreOrderRange.getMinDate();
        }

        public static Calendar getMaxDate(boolean extended) {
            Calendar calendar = PreOrderRange.getMaxDate(extended);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            return calendar;
        }
    }

    /**
     * A pre-order time.
     */
    public static class PreOrderTime {

        private Date time;
        private boolean modified;

        public PreOrderTime(Date time) {
            this.time = time;
        }

        /**
         * The earliest pre-order time, rounded up to five minutes.
         */
        public static PreOrderTime getDefault() {
            Calendar calendar = PreOrderRange.getMinDate();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int rest = calendar.get(Calendar.MINUTE) % 5;
            if (rest != 0) {
                calendar.add(Calendar.MINUTE, 5 - rest);
            }
            return new PreOrderTime(calendar.getTime());
        }

        public Date getTime() {
            return time;
        }

        public void setDate(Date time) {
            this.time = time;
        }

        /**
         * Marks the time as changed since the last reset.
         */
        public void setModified(boolean modified) {
            this.modified = modified;
        }

        /**
         * Back to the default pre-order time, unmodified.
         */
        public void reset() {
            time = getDefault().getTime();
            modified = false;
        }
    }

    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    private OrderDetails updatedOrder;
    private PreOrderListener listener;
    private CheckBox preOrderBox;
    private TextView timeView;
    private boolean filling;

    public MenuSelectPreOrderView(Context context) {
        this(context, null);
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) { // as the layouts inflate it
        super(context, attrs);
        int padding = ScreenUtils.dpToPx(16);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, padding);

        preOrderBox = new CheckBox(context);
        preOrderBox.setText(R.string.requirements_views_pre_order_title);
        preOrderBox.setOnCheckedChangeListener((v, checked) -> {
            if (!filling) {
                setPreOrder(checked);
            }
        });
        column.addView(preOrderBox);

        timeView = new TextView(context);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timeView.setPadding(0, padding, 0, padding);
        timeView.setOnClickListener(v -> pickDate());
        column.addView(timeView);

        TextView done = new TextView(context);
        done.setText(R.string.fragment_referral_code_checked_button);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        done.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTabChangeRequested();
            }
        });
        column.addView(done);

        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(OrderDetails updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public OrderDetails getUpdatedOrder() {
        return updatedOrder;
    }

    private boolean isCreated() {
        return workMode == MenuCommentView.WorkMode.CREATED_ORDER;
    }

    private boolean isPreOrder() {
        if (isCreated()) {
            return updatedOrder != null && updatedOrder.isPreorder();
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        return draft != null && draft.isPreorder();
    }

    private Date getTime() {
        Date time = null;
        if (isCreated()) {
            time = updatedOrder != null ? updatedOrder.getOrderTime() : null;
        } else if (OrderManager.getInstance().getOrderDraft() != null) {
            time = OrderManager.getInstance().getOrderDraft().getOrderTime();
        }
        return time != null ? time : PreOrderTime.getDefault().getTime();
    }

    /**
     * A time in the past (the page was left open) is moved to the earliest allowed one.
     */
    public void prepare() {
        if (isPreOrder() && getTime().before(PreOrderRange.getMinDate().getTime())) {
            setTime(PreOrderTime.getDefault().getTime());
        }
    }

    public void onTabOpened() {
        prepare();
        refresh();
    }

    @Override
    public void initView() {
        refresh();
    }

    public void refresh() {
        filling = true;
        boolean preOrder = isPreOrder();
        preOrderBox.setChecked(preOrder);
        timeView.setText(DateUtils.formatDateTime(getTime()));
        timeView.setEnabled(preOrder);
        timeView.setAlpha(preOrder ? 1f : 0.5f);
        filling = false;
    }

    private void setPreOrder(boolean preOrder) {
        Date time = getTime();
        if (isCreated()) {
            if (updatedOrder != null) {
                updatedOrder.setPreorder(preOrder);
                updatedOrder.setSourceTimeNow(!preOrder);
                updatedOrder.setOrderTime(time);
            }
        } else if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setOrderTime(time);
            OrderManager.getInstance().getOrderDraft().setNow(!preOrder);
        }
        refresh();
        if (listener != null) {
            listener.onPreOrderChanged();
            listener.onOrderChanged();
        }
    }

    private void setTime(Date time) {
        if (isCreated()) {
            if (updatedOrder != null) {
                updatedOrder.setOrderTime(time);
            }
        } else if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setOrderTime(time);
        }
    }

    private void pickDate() {
        Calendar current = Calendar.getInstance();
        current.setTime(getTime());
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.setTime(getTime());
            chosen.set(year, month, day);
            pickTime(chosen);
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(DateRange.getMinDate().getTimeInMillis());
        dialog.getDatePicker().setMaxDate(DateRange.getMaxDate(false).getTimeInMillis());
        dialog.show();
    }

    private void pickTime(Calendar chosen) {
        new TimePickerDialog(getContext(), (picker, hour, minute) -> {
            chosen.set(Calendar.HOUR_OF_DAY, hour);
            chosen.set(Calendar.MINUTE, minute);
            // A time outside the range is moved to its nearest end.
            Calendar min = PreOrderRange.getMinDate();
            Calendar max = PreOrderRange.getMaxDate(false);
            Date time = chosen.before(min) ? min.getTime() : chosen.after(max) ? max.getTime() : chosen.getTime();
            setTime(time);
            refresh();
            if (listener != null) {
                listener.onPreOrderTimeChanged();
                listener.onOrderChanged();
            }
        }, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
    }
}
