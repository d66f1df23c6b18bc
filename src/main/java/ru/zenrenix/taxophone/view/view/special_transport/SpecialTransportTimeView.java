/*
 * Lets the user choose start and finish times for one special-transport item through a date-time
 * picker, and checks each choice against a work window. The window runs from the order draft's
 * time to that time plus the selected service's duration in hours. refreshView loads the item's
 * saved dates, falling back to the window ends, and shows them in the draft's time zone.
 * onDateTimeSet validates a picked date and keeps it only in local fields. saveDates later copies
 * those fields into the item, so setTransportItem must come first. The shared selectedBoundary
 * field tells onDateTimeSet, isWithinRange and isDefaultBoundary which end is being edited.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.di3.OrderManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderExtra;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.dialogs.DateTimePickerDialog;
import ru.zenrenix.taxophone.dialogs.IncorrectTimeDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.GraphicsUtils;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

public class SpecialTransportTimeView extends BaseViewSwapLayout implements
        DateTimePickerDialog.Listener {

    protected Listener listener;

    private Date startDate;

    private Date finishDate;

    private OrderExtra transport;

    private DateTimePickerDialog timePickerDialog;

    private IncorrectTimeDialog incorrectTimeDialog;

    private TextView startTimeView;

    private TextView endTimeView;

    /**
     * Which end the picker is editing. The click handlers and refreshView set it; onDateTimeSet
     * and the range and default checks read it.
     */
    private Boundary selectedBoundary;

    private TabLayout.Tab tab;

    public SpecialTransportTimeView(Context context) {
        super(context);
        initViews();
    }

    private void setTextColorRes(TextView tv, int resId) {
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), resId));
    }

    /**
     * Labels show the dates shifted into the order draft's time zone, while startDate and
     * finishDate keep the unshifted values.
     */
    private void updateTimeLabels() {
        startTimeView.setText(DateUtils.formatDateTime(adjustToWorkZone(startDate)));
        endTimeView.setText(DateUtils.formatDateTime(adjustToWorkZone(finishDate)));
    }

    private void setFinishDate(Date date) {
        finishDate = date;
    }

    private void setStartDate(Date date) {
        startDate = date;
    }


    /**
     * If the item has no saved finish, the computed work finish is used, so a fresh item still
     * shows a full window.
     */
    private void resolveFinishDate() {
        Date date = transport.finishDate;
        finishDate = date == null ? getWorkFinishDate() : date;
    }

    private void resolveStartDate() {
        Date date = transport.startDate;
        startDate = date == null ? getWorkStartDate() : date;
    }

    private void reloadTimes() {
        if (transport != null) {
            resolveStartDate();
            resolveFinishDate();
            updateTimeLabels();
        }
    }

    /**
     * Runs only when the context is an AppCompatActivity, because showing the dialog needs its
     * support FragmentManager. The isAdded/isShowing check stops a quick second tap from adding
     * the same fragment twice.
     */
    private void showTimePicker(Calendar calendar) {
        if (getContext() instanceof AppCompatActivity && timePickerDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            timePickerDialog.setCalendar(calendar);
            timePickerDialog.setShowTime(true);
            if (!timePickerDialog.isAdded() && !timePickerDialog.isShowing()) {
                timePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
            }
        }
    }

    private void showIncorrectTimeDialog() {
        if (getContext() instanceof AppCompatActivity && incorrectTimeDialog != null) {
            FragmentActivity activity = (AppCompatActivity) getContext();
            if (incorrectTimeDialog != null && !incorrectTimeDialog.isAdded()
                    && !incorrectTimeDialog.isShowing()) {
                incorrectTimeDialog.show(activity.getSupportFragmentManager(),
                        "INCORRECT_DATE_TIME_DIALOG_DIALOG_TAG");
            }
        }
    }

    /**
     * Storing one end also fills the other end from the work window if it is still null, so the
     * item never keeps just one boundary.
     */
    private void setTransportFinish(Date finish) {
        transport.finishDate = finish;
        if (transport.startDate == null) {
            transport.startDate = getWorkStartDate();
        }
    }

    private void setTransportStart(Date start) {
        transport.startDate = start;
        if (transport.finishDate == null) {
            transport.finishDate = getWorkFinishDate();
        }
    }

    private void updateTransportItem() {
        if (transport != null) {
            tab.setText(transport.details.getName());
        }
    }

    /**
     * Picks the picker's first value. A saved finish is used in the order's zone. Otherwise the
     * order time plus the service hours is used: an order at 10:00 with a 3-hour service opens at
     * 13:00. Failing both, the current time is used.
     */
    private Calendar getFinishCalendar() {
        if (transport != null) {
            Calendar calendar = Calendar.getInstance();
            Date date = transport.finishDate;
            if (date != null) {
                calendar.setTime(adjustToWorkZone(date));
                return calendar;
            }
            OrderDraft order =
                    OrderManager.getInstance().getOrderDraft();
            OrderParams params =
                    SpecialTransportOrderManager.getInstance()
                            .getSelectedService();
            if (order != null && params != null) {
                calendar.setTime(adjustToWorkZone(order.getOrderTime()));
                calendar.add(Calendar.HOUR, params.getDurationHours());
                return calendar;
            }
        }
        return Calendar.getInstance();
    }

    private Calendar getStartCalendar() {
        if (transport != null) {
            Calendar calendar = Calendar.getInstance();
            Date date = transport.startDate;
            if (date != null) {
                calendar.setTime(adjustToWorkZone(date));
                return calendar;
            }
            OrderDraft order =
                    OrderManager.getInstance().getOrderDraft();
            if (order != null) {
                calendar.setTime(adjustToWorkZone(order.getOrderTime()));
                return calendar;
            }
        }
        return Calendar.getInstance();
    }

    /**
     * With no selected service the finish equals the start, so the window is empty and
     * isWithinRange rejects every date for either end.
     */
    private Date getWorkFinishDate() {
        Date finishTime;
        OrderParams params = SpecialTransportOrderManager
                .getInstance().getSelectedService();
        if (params != null) {
            Date start = getWorkStartDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.HOUR, params.getDurationHours());
            finishTime = calendar.getTime();
        } else {
            finishTime = getWorkStartDate();
        }
        return finishTime;
    }

    /**
     * Without an order draft each call builds a new Date, so two calls can return slightly
     * different instants.
     */
    private Date getWorkStartDate() {
        Date startTime;
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            startTime = order.getOrderTime();
        } else {
            startTime = new Date();
        }
        return startTime;
    }

    /**
     * Goes through DateFormatter into the draft's time zone. With no draft the date is returned
     * unchanged.
     */
    private Date adjustToWorkZone(Date date) {
        Date zonedTime = date;
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            zonedTime = DateFormatter.getInstance().toTimeZone(date,
                    order.getTimeZone()).getTime();
        }
        return zonedTime;
    }

    private Date normalizeDate(Date date) {
        return DateFormatter.getInstance().normalize(date);
    }

    private void initViews() {
        // Inflating with attachToRoot true puts the layout inside this view, which the following
        // findViewById calls depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);
        startTimeView = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);
        initTabs();
        setIcons();
        setLabels();
        setClickListeners();
        initTimePicker();
        initIncorrectTimeDialog();
    }

    private void setClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClick);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onEndTimeClick);
    }

    private void initTimePicker() {
        // The null check means the dialog and its listener are created only once per view
        // instance.
        if (timePickerDialog == null) {
            timePickerDialog = new DateTimePickerDialog();
            timePickerDialog.setListener(this);
        }
    }

    private void setLabels() {
        TextView label = findViewById(R.id.start_time_label);
        label.setText(R.string.sp_trans_time_group_start_time);
        label = findViewById(R.id.end_time_label);
        label.setText(R.string.sp_trans_time_group_finish_time);
    }

    private void setIcons() {
        Drawable drawable = GraphicsUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);
        ((ImageView)findViewById(R.id.start_time_icon)).setImageDrawable(drawable);
        ((ImageView)findViewById(R.id.end_time_icon)).setImageDrawable(drawable);
    }

    private void initIncorrectTimeDialog() {
        if (incorrectTimeDialog == null) {
            incorrectTimeDialog = new IncorrectTimeDialog();
            incorrectTimeDialog.setCancelable(false);
        }
    }

    private void initTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // Consuming every touch makes the header tab display-only.
        tabLayout.setOnTouchListener((v, e) -> true);
        if (tab == null) {
            // The tab is kept in a field so updateTransportItem can later rename it to the item's
            // name.
            tab = tabLayout.newTab();
            tabLayout.addTab(tab);
        }
    }

    /**
     * Compares exactly, to the millisecond, against the default for the selected end. The result
     * chooses the secondary accent color for an untouched default and primary dark for a custom
     * time.
     */
    private boolean isDefaultBoundary(Date other) {
        if (transport != null) {
            if (selectedBoundary == Boundary.START) {
                return other.compareTo(getWorkStartDate()) == 0;
            }
            if (selectedBoundary == Boundary.FINISH) {
                return other.compareTo(getWorkFinishDate()) == 0;
            }
        }
        return false;
    }

    /**
     * Uses half-open bounds taken from the work window, not from the other chosen date. For a
     * 10:00–13:00 window a start of 10:00 passes and a start of 13:00 fails, while a finish of
     * 13:00 passes and a finish of 10:00 fails.
     */
    private boolean isWithinRange(Date other) {
        if (transport != null) {
            if (selectedBoundary == Boundary.START) {
                return other.compareTo(getWorkStartDate()) >= 0
                        && other.compareTo(getWorkFinishDate()) < 0;
            }
            if (selectedBoundary == Boundary.FINISH) {
                return other.compareTo(getWorkFinishDate()) <= 0
                        && other.compareTo(getWorkStartDate()) > 0;
            }
        }
        return false;
    }

    private void onStartTimeClick(View v) {
        if (transport != null) {
            selectedBoundary = Boundary.START;
            timePickerDialog.setTitle(R.string.sp_trans_time_group_start_time);
            Calendar calendar = getStartCalendar();
            showTimePicker(calendar);
        }
    }

    private void onEndTimeClick(View v) {
        if (transport != null) {
            selectedBoundary = Boundary.FINISH;
            timePickerDialog.setTitle(R.string.sp_trans_time_group_finish_time);
            Calendar calendar = getFinishCalendar();
            showTimePicker(calendar);
        }
    }

    @Override
    public void onDateTimeSet(Date date) {
        if (transport != null && date != null) {
            // Normalizing first matters because the range and default checks compare exact
            // instants.
            date = normalizeDate(date);
            if (selectedBoundary == Boundary.START) {
                if (isWithinRange(date)) {
                    setStartDate(date);
                    // An accepted date marks the order as pending, but the item itself is not
                    // changed until saveDates is called.
                    SpecialTransportOrderManager.getInstance().setPending(true);
                    setTextColorRes(startTimeView, isDefaultBoundary(date)
                            ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
                    updateTimeLabels();
                } else {
                    // A rejected date leaves the stored value and label text as they were, colors
                    // the label with the accent, and opens the non-cancelable warning.
                    setTextColorRes(startTimeView, R.color.secondary_accent_color);
                    showIncorrectTimeDialog();
                }
            } else if (selectedBoundary == Boundary.FINISH) {
                if (isWithinRange(date)) {
                    setFinishDate(date);
                    SpecialTransportOrderManager.getInstance().setPending(true);
                    setTextColorRes(endTimeView, isDefaultBoundary(date)
                            ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
                    updateTimeLabels();
                } else {
                    setTextColorRes(endTimeView, R.color.secondary_accent_color);
                    showIncorrectTimeDialog();
                }
            }
        }
    }

    @Override
    protected void refreshView() {
        updateTransportItem();
        reloadTimes();
        // selectedBoundary is set just for the call below because isDefaultBoundary reads it. It
        // is left as FINISH afterwards, and the next click overwrites it.
        selectedBoundary = Boundary.START;
        setTextColorRes(startTimeView, isDefaultBoundary(startDate)
                ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
        selectedBoundary = Boundary.FINISH;
        setTextColorRes(endTimeView, isDefaultBoundary(finishDate)
                ? R.color.secondary_accent_color : R.color.colorPrimaryDark);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here keeps the dialogs from staying on screen after this view leaves the
        // window.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
        if (incorrectTimeDialog != null && incorrectTimeDialog.isShowing()) {
            incorrectTimeDialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTransportItem(OrderExtra transport) {
        this.transport = transport;
    }

    public boolean handleBack() {
        // Consumes the back press only when a listener exists and the view is laid out, and moves
        // the flow back to choosing an available special transport.
        if (listener != null && isViewLaidOut()) {
            listener.onCrewItemSelected(OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    /**
     * Copies the locally chosen dates into the item. The item must have been set, because
     * setTransportStart writes to it directly.
     */
    public void saveDates() {
        setTransportStart(startDate);
        setTransportFinish(finishDate);
    }

    public interface Listener {
        void onCrewItemSelected(OrderEditState state);
    }

    private enum Boundary {
        START,
        FINISH
    }
}
