/*
 * Builds in code a vertical white card of six text rows and fills them from a special-transport
 * bundle. refresh reads the bundle given to setCurrentBundle, or the order manager's current
 * bundle if none was given, plus the order given to setSpecialTransportOrder. Callers therefore
 * set those first and then call refresh. Folding is driven from outside: a header tap only asks
 * the listener for the opposite of detailsVisible. The host reports the finished animation with
 * onDetailsToggled or onDetailsExpanded, which is what updates the flag, and the height getters
 * let it size that animation.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.address.model.AddressAfterCreating;
import ru.zenrenix.taxophone.core.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderParams;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * The card of a special-transport bundle: its work type and number, and below it the details
 * (start, duration, work address, state of the chosen order) that the header folds and unfolds.
 * The options button asks the host to show the bundle's attributes.
 */
public class SpecialTransportBundleInfoView extends LinearLayout {
    /**
     * Rows in the order they are added: header, date, duration, address, order state, options
     * button.
     */
    private final TextView headerView;
    private final TextView dateView;
    private final TextView durationView;
    private final TextView addressView;
    private final TextView orderStateView;
    private final TextView attrsButton;

    private BundleInfoListener listener;
    private OrderBundle currentBundle;
    private BundleDetails order;
    /**
     * Assumed unfolded at start; it changes only through onDetailsToggled and onDetailsExpanded,
     * never directly from a tap.
     */
    private boolean detailsVisible = true;

    public SpecialTransportBundleInfoView(Context context) {
        this(context, null);
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 16 dp at the sides and half that at top and bottom. At a density of 2.625 this is 42 px
        // and 21 px.
        int padding = dp(16);
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        headerView = addText(18);
        dateView = addText(14);
        durationView = addText(14);
        addressView = addText(14);
        orderStateView = addText(14);
        // The options row is added last, which is what lets getViewInitialHeight subtract its
        // height from the card's.
        attrsButton = addText(16);
        attrsButton.setText(R.string.special_transport_request_attrs_hint);
        attrsButton.setTextColor(ContextCompat.getColor(context, R.color.accent));

        // The tap leaves detailsVisible unchanged; with no listener set, it does nothing at all.
        headerView.setOnClickListener(v -> {
            if (listener != null) {
                listener.setDetailsVisible(!detailsVisible);
            }
        });
        attrsButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAttrsListShown();
            }
        });
    }

    /**
     * Each row spans the card's width, wraps its text height and has 4 dp above and below; rows
     * stack in call order.
     */
    private TextView addText(int sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setPadding(0, dp(4), 0, dp(4));
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * The int cast truncates, so 5 dp at density 1.5 gives 7.5 and becomes 7 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setListener(BundleInfoListener listener) {
        this.listener = listener;
    }

    public void setCurrentBundle(OrderBundle bundle) {
        this.currentBundle = bundle;
    }

    public void setSpecialTransportOrder(BundleDetails order) {
        this.order = order;
    }

    /**
     * The details that fold with the header.
     */
    public View[] getInnerViews() {
        // A new array on each call, in layout order. The header and the options row are not in it,
        // so they stay in place whatever the host does with these rows.
        return new View[]{dateView, durationView, addressView, orderStateView};
    }

    /**
     * Height the options row adds when the card unfolds.
     */
    public int getAttrViewHeight() {
        // getHeight reports the last layout pass, so this is 0 until the card has been laid out.
        return attrsButton.getHeight();
    }

    /**
     * Height of the card without the options row.
     */
    public int getViewInitialHeight() {
        // The same layout caveat holds: a card 300 px high with a 48 px options row gives 252.
        return getHeight() - attrsButton.getHeight();
    }

    /**
     * End of a fold or unfold animation: the details now show the other way.
     */
    public void onDetailsToggled() {
        // This flips the flag rather than setting it, so it must be called once per finished
        // animation. A missed or extra call leaves the flag opposite to what is shown, and the
        // next header tap asks for the wrong direction.
        detailsVisible = !detailsVisible;
    }

    /**
     * Sets the flag outright, for an unfold that does not start from a header tap.
     */
    public void onDetailsExpanded() {
        detailsVisible = true;
    }

    public void refresh() {
        // A bundle set here wins over the manager's; setting null falls back to the manager's
        // current bundle again.
        OrderBundle bundle = currentBundle != null ? currentBundle
                : SpecialTransportOrderManager.getInstance().getCurrentBundle();
        // With no bundle the four bundle rows are emptied, but the order state row below is still
        // updated from order.
        if (bundle == null) {
            headerView.setText(null);
            dateView.setText(null);
            durationView.setText(null);
            addressView.setText(null);
        } else {
            // With no matching service the header is just the number text; with one, it is the
            // service name, a comma, then the number.
            OrderParams service = SpecialTransportOrderManager.getInstance().findServiceForBundle(bundle);
            String number = getContext().getString(R.string.special_transport_state_view_header_id, String.valueOf(bundle.getId()));
            headerView.setText(service != null ? service.getName() + ", " + number : number);
            dateView.setText(formatStart(bundle.getStartDate()));
            durationView.setText(getContext().getString(R.string.special_transport_state_duration,
                    getContext().getString(R.string.special_transport_request_hours_abbr, String.valueOf(bundle.getDuration()))));
            List<AddressAfterCreating> addresses = bundle.getAddresses();
            // Only the first address shows, as a departure address joined with commas. A null or
            // empty list, or a null first entry, empties the row.
            addressView.setText(addresses != null && !addresses.isEmpty() && addresses.get(0) != null
                    ? addresses.get(0).buildDisplayAddress(AddressAfterCreating.AddressDirection.DEPARTURE, ", ") : null);
        }
        orderStateView.setText(order != null ? BundleDetails.getStateText(order.getState()) : null);
        // With no order, the state row is hidden and takes no space, unlike the other rows, which
        // stay as empty text.
        orderStateView.setVisibility(order != null ? VISIBLE : GONE);
    }

    /**
     * Returns null for an empty or unparseable date, which leaves the date row blank.
     */
    private String formatStart(String startDate) {
        if (TextUtils.isEmpty(startDate)) {
            return null;
        }
        Calendar calendar = DateUtils.parseCalendar(startDate);
        if (calendar == null) {
            return null;
        }
        Locale locale = LocaleProvider.getInstance().getLocale();
        // Date and time use the LocaleProvider locale and are formatted separately into the two
        // placeholders of the header string.
        return getContext().getString(R.string.special_transport_state_view_header,
                new SimpleDateFormat("dd.MM.yyyy", locale).format(calendar.getTime()),
                new SimpleDateFormat("HH:mm", locale).format(calendar.getTime()));
    }

    /**
     * setDetailsVisible is called from a header tap and onAttrsListShown from the options row.
     */
    public interface BundleInfoListener {
        /**
         * The header was tapped: the details should fold (false) or unfold (true).
         */
        void setDetailsVisible(boolean visible);

        void onAttrsListShown();

        /**
         * The card should unfold with its options row.
         */
        void onBundleInfoShown();
    }
}
