/*
 * Shows past special-transport orders as list rows, each filled from one OrderInfo. bind checks
 * the position, then fills the id header, end date and time, work name, first-stop address, start
 * time and duration from the order. Text templates come from the application's resources, and
 * dates use the locale from LocaleProvider. The row's root view gets the click listener set
 * through setOnItemClickListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class SpecialTransportHistoryAdapter extends BaseRecyclerAdapter<SpecialTransportHistoryAdapter.SpecialTransportViewHolder> {

    /**
     * Held by reference and not copied; setItems does not refresh the list, so the caller does
     * that.
     */
    private List<OrderInfo> items;

    @Override
    public void onBindViewHolder(SpecialTransportViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public SpecialTransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_history_spec_transport, parent, false);
        return new SpecialTransportViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    public void setItems(List<OrderInfo> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * The view lookups are done once here, so each later bind only sets text.
     */
    public class SpecialTransportViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private TextView idHeaderView;
        private TextView dateTimeHeaderView;
        private TextView workNameView;
        private TextView addressTitleView;
        private TextView addressSubTitleView;
        private TextView workTimeView;
        private TextView durationView;

        public SpecialTransportViewHolder(View itemView) {
            super(itemView);
            rootView =  itemView.findViewById(R.id.root_view);
            idHeaderView = itemView.findViewById(R.id.id_header);
            dateTimeHeaderView = itemView.findViewById(R.id.date_time_header);
            workNameView = itemView.findViewById(R.id.work_name);
            addressTitleView = itemView.findViewById(R.id.work_address_title);
            addressSubTitleView = itemView.findViewById(R.id.work_address_sub_title);
            workTimeView = itemView.findViewById(R.id.work_time);
            durationView = itemView.findViewById(R.id.work_duration);
        }

        /**
         * The title uses the departure form of the address joined with ", ", and the subtitle is
         * the matching group name.
         */
        private void bindAddress(OrderInfo orderInfo) {
            AddressAfterCreating address = orderInfo.getFirstStop();
            if (address != null) {
                addressTitleView.setText(address.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", "));
                addressSubTitleView.setText(address.findMatchingGroupName());
            } else {
                addressTitleView.setText("");
                addressSubTitleView.setText("");
            }
        }

        private void bindIdHeader(OrderInfo orderInfo) {
            String headerTemplate = TaxophoneApplication.instance()
                    .getResources()
                    .getString(R.string.special_transport_state_view_header_id);
            // The order id is turned into a string before it is put into the template.
            idHeaderView.setText(String.format(headerTemplate, String.valueOf(orderInfo.getOrderId())));
        }

        private void bindDuration(OrderInfo orderInfo) {
            String headerTemplate = TaxophoneApplication.instance()
                    .getResources()
                    .getString(R.string.special_transport_state_duration);
            // The duration is passed to String.format unchanged, so the template's format
            // specifier must accept the type that getDuration returns.
            durationView.setText(String.format(headerTemplate, orderInfo.getDuration()));
        }

        /**
         * Fills the header with the order's end time, split into a date part and a time part.
         */
        private void bindDateTimeHeader(OrderInfo orderInfo) {
            Context context = TaxophoneApplication.instance();
            Calendar endTimeText = orderInfo.endTimeText();
            if (endTimeText != null) {
                Locale locale = LocaleProvider.getInstance().getLocale();
                // New formatter objects are made on each call, so no binds share them. dd and MM
                // are padded to two digits, and HH is a 24-hour value, so an end time of 9:05 in
                // the evening shows as "21:05".
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

                String headerTemplate = context.getResources().getString(R.string.special_transport_history_view_header);
                dateTimeHeaderView.setText(
                        String.format(headerTemplate,
                                dateFormat.format(endTimeText.getTime()),
                                timeFormat.format(endTimeText.getTime())));
            }
        }

        /**
         * Shows the name of the order's state, or empty text when the order has no state.
         */
        private void bindWorkName(OrderInfo orderInfo) {
            OrderParams state = orderInfo.getState();
            if (state != null) {
                workNameView.setText(state.getName());
            } else {
                workNameView.setText("");
            }
        }

        /**
         * Does the same as the date header but uses the start time and a different template, and
         * it clears the field when there is no start time.
         */
        private void bindWorkTime(OrderInfo orderInfo) {
            Context context = TaxophoneApplication.instance();
            Calendar startTimeText = orderInfo.getStartTime();
            if (startTimeText != null) {
                Locale locale = LocaleProvider.getInstance().getLocale();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

                String headerTemplate = context.getResources().getString(R.string.special_transport_state_view_header);
                workTimeView.setText(
                        String.format(headerTemplate, dateFormat.format(startTimeText.getTime()), timeFormat.format(startTimeText.getTime())));
            } else {
                workTimeView.setText("");
            }
        }

        void bind(int position) {
            // A position outside the list skips all field binding, and so does a null entry. The
            // row's views then keep their previous text, but the click listener is still attached
            // below.
            if (items.size() > 0 && position >= 0 && position < items.size()) {
                OrderInfo orderInfo = items.get(position);

                if(orderInfo != null) {
                    bindIdHeader(orderInfo);
                    bindDateTimeHeader(orderInfo);
                    bindWorkName(orderInfo);
                    bindAddress(orderInfo);
                    bindWorkTime(orderInfo);
                    bindDuration(orderInfo);
                }
            }

            // Attached on the whole root view, so a tap anywhere on the row is reported with this
            // position.
            attachClickListener(rootView, position);
        }
    }
}
