/*
 * RecyclerView adapter that shows special transport bundles as rows. Each row is filled by bind
 * from one bundle plus the service data in SpecialTransportOrderManager, which decides the work
 * name and whether the bundle counts as new. New bundles hide the duration and get a larger bottom
 * padding on the work name. setBundles only swaps the list, and clicks go through the base
 * adapter's listener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.time.DateFormatter;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class BundlesAdapter extends BaseRecyclerAdapter<BundlesAdapter.BundleViewHolder> {

    private List<OrderBundle> bundles = new ArrayList<>();

    class BundleViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView stateView;
        private final TextView dateTimeView;
        private final TextView workNameView;
        private final TextView addressTitleView;
        private final TextView addressSubTitleView;
        private final TextView durationView;

        BundleViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            stateView = itemView.findViewById(R.id.state);
            dateTimeView = itemView.findViewById(R.id.date_time_header);
            workNameView = itemView.findViewById(R.id.work_name);
            addressTitleView = itemView.findViewById(R.id.work_address_title);
            addressSubTitleView = itemView.findViewById(R.id.work_address_sub_title);
            durationView = itemView.findViewById(R.id.work_duration);
        }

        /**
         * Shifts the date by the bundle's time offset; when the bundle or the date is null, the
         * current time is used instead.
         */
        private Date resolveDate(OrderBundle bundle, Date date) {
            if (bundle != null && date != null) {
                return DateFormatter.getInstance().adjustDate(date, bundle.getTimeOffset()).getTime();
            }
            else {
                return new Date();
            }
        }

        /**
         * A bundle counts as new only when its state is NEW and its service is not prepaid; a null
         * bundle or a service that can't be found gives false.
         */
        private boolean isNewBundle(OrderBundle bundle) {
            boolean isNewBundle = false;
            if (bundle != null) {
                OrderParams service = SpecialTransportOrderManager.getInstance().findServiceForBundle(bundle);
                if (service != null) {
                    boolean isPrepaid = service.isPrepaid();
                    boolean isNewState = bundle.getState() == OrderBundle.State.NEW;
                    isNewBundle = !isPrepaid && isNewState;
                }
            }
            return isNewBundle;
        }

        /**
         * Only the first address is shown; with no addresses or a null first entry, both views are
         * left unchanged.
         */
        private void bindAddress(OrderBundle bundle) {
            List<AddressAfterCreating> addresses = bundle.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                AddressAfterCreating address = addresses.get(0);
                if (address != null) {
                    addressTitleView.setText(address.buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", "));
                    addressSubTitleView.setText(address.findMatchingGroupName());
                }
            }
        }

        private void bindNumber(OrderBundle bundle) {
            Locale locale = LocaleProvider.getInstance().getLocale();
            // Shows the number and state title, for example id 15 gives "№15" followed by the
            // title, formatted with the app's locale.
            stateView.setText(String.format(locale, "№%d %s", bundle.getId(), bundle.getStateTitle()));
        }

        /**
         * The duration row is shown again for a bundle that is not new, as a held view may have
         * hidden it for an earlier new bundle.
         */
        private void bindDuration(OrderBundle bundle) {
            if (isNewBundle(bundle)) {
                durationView.setVisibility(View.GONE);
            }
            else {
                String durationStringTemplate =
                        TaxophoneApplication.instance()
                                .getResources()
                                .getString(R.string.special_transport_state_duration);
                durationView.setText(String.format(durationStringTemplate, bundle.getDuration()));
                durationView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A non-empty start date is parsed, shifted by the bundle's time offset, and split into a
         * day.month.year date and an hours:minutes time filled into the header template. An empty
         * start date clears and hides the header.
         */
        private void bindDateTime(OrderBundle bundle) {
            Context context = TaxophoneApplication.instance();
            if (!TextUtils.isEmpty(bundle.getStartDate())) {
                Calendar cal = DateUtils.parseCalendar(bundle.getStartDate());
                Locale locale = LocaleProvider.getInstance().getLocale();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
                String dateTimeStringTemplate =
                        context.getResources()
                                .getString(R.string.special_transport_state_view_header);
                Date date = resolveDate(bundle, cal.getTime());
                dateTimeView.setText(String.format(dateTimeStringTemplate, dateFormat.format(date), timeFormat.format(date)));
                dateTimeView.setVisibility(View.VISIBLE);
            }
            else {
                dateTimeView.setText(null);
                dateTimeView.setVisibility(View.GONE);
            }
        }

        /**
         * Finds the bundle's service by id in the filtered list; if none matches, the work name is
         * left unchanged. The bottom padding is normal_margin for new bundles and zero for others,
         * the same bundles whose duration row is hidden.
         */
        private void bindWorkName(OrderBundle bundle) {
            List<OrderParams> orderServices =
                    SpecialTransportOrderManager.getInstance()
                            .getServicesFiltered();

            if (orderServices != null) {
                OrderParams service = null;
                for (OrderParams s : orderServices) {
                    if (s.getId() == bundle.getServiceId()) {
                        service = s;
                        break;
                    }
                }
                if (service != null) {
                    workNameView.setText(service.getName());
                }
            }

            if (isNewBundle(bundle)) {
                Context context = TaxophoneApplication.instance();
                workNameView.setPadding(
                        workNameView.getPaddingLeft(),
                        workNameView.getCompoundPaddingTop(),
                        workNameView.getCompoundPaddingRight(),
                        (int) context.getResources().getDimension(R.dimen.normal_margin));
            }
            else {
                workNameView.setPadding(
                        workNameView.getPaddingLeft(),
                        workNameView.getCompoundPaddingTop(),
                        workNameView.getCompoundPaddingRight(),
                        0);
            }
        }

        /**
         * A null entry skips all binding, but the row is still animated. The binding order sets
         * the number first and the click last.
         */
        void bind(int position) {
            OrderBundle bundle = bundles.get(position);
            if (bundle != null) {
                bindNumber(bundle);
                bindDateTime(bundle);
                bindWorkName(bundle);
                bindAddress(bundle);
                bindDuration(bundle);
                bindItemClick(rootView, position);
            }

            animateItem(rootView, position);
        }
    }

    @Override
    public BundleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bundles, parent, false);

        return new BundleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BundleViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    /**
     * Stores the given list without notifying the adapter, so the caller must refresh it.
     */
    public void setBundles(List<OrderBundle> value) {
        this.bundles = value;
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return bundles != null ? bundles.size() : 0;
    }
}
