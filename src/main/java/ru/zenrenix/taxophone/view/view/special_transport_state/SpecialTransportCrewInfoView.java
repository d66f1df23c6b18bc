/*
 * Shows a status line, a scrollable tab strip of a bundle's orders and a crew summary, all built
 * in code. The chosen order is not kept here: refreshOrders and refresh read it from the order
 * manager, and a tab the user picks is only reported to the listener by order id. setOrders stores
 * the list, and refreshOrders turns it into tabs, so a new list shows only after refreshOrders.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleDetails;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;

/**
 * The orders of a bundle, one tab per machine, with the state of the chosen one and its crew (car,
 * number, driver). Choosing a tab tells the host which order is chosen.
 */
public class SpecialTransportCrewInfoView extends LinearLayout {
    private final TextView statusView;
    private final TabLayout ordersTabs;
    private final TextView crewView;

    private CrewInfoListener listener;
    /**
     * Never null, because setOrders swaps a null list for an empty one.
     */
    private List<BundleDetails> orders = new ArrayList<>();
    private boolean crewInfoVisible = true;
    /**
     * True only while refreshOrders rebuilds the tabs.
     */
    private boolean selecting;

    public SpecialTransportCrewInfoView(Context context) {
        this(context, null);
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ordersTabs = new TabLayout(context);
        ordersTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        addView(ordersTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        crewView = new TextView(context);
        crewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(crewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ordersTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs whose tag is not a Long are not reported, and neither are selections made
                // during a rebuild. Reselecting the current tab goes to onTabReselected and is not
                // reported.
                if (!selecting && listener != null && tab.getTag() instanceof Long) {
                    listener.onOrderSelected((Long) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public void setListener(CrewInfoListener listener) {
        this.listener = listener;
    }

    public void setOrders(List<BundleDetails> orders) {
        // Only stores the list; the tabs change on the next refreshOrders.
        this.orders = orders != null ? orders : new ArrayList<>();
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    /**
     * One line for the state of a chosen order; the bundle's own state may take more.
     */
    public void setSingleLine(boolean singleLine) {
        // With single line on, long text is cut with an ellipsis at the end; turning it off
        // restores wrapping without an ellipsis.
        statusView.setSingleLine(singleLine);
        statusView.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
    }

    /**
     * refresh runs right away, so the crew row shows or hides at once.
     */
    public void setCrewInfoVisible(boolean visible) {
        crewInfoVisible = visible;
        refresh();
    }

    /**
     * Rebuilds the tabs from the orders, keeping the chosen order chosen.
     */
    public void refreshOrders() {
        // Adding a tab with selected true fires onTabSelected; this flag keeps that from reaching
        // the listener as a user choice.
        selecting = true;
        ordersTabs.removeAllTabs();
        BundleDetails selected = SpecialTransportOrderManager.getInstance().getSelectedOrder();
        // Null entries get no tab. A tab is selected only when its id equals the id of the
        // manager's chosen order; if none match, no tab is selected.
        for (BundleDetails order : orders) {
            if (order == null) {
                continue;
            }
            TabLayout.Tab tab = ordersTabs.newTab()
                    .setText(getContext().getString(R.string.special_transport_state_view_header_id, String.valueOf(order.getId())))
                    .setTag(order.getId());
            ordersTabs.addTab(tab, selected != null && selected.getId() == order.getId());
        }
        selecting = false;
        refresh();
    }

    public void selectOrder(long orderId) {
        // A linear search over the tabs; an id with no tab does nothing. Selecting a tab that is
        // not already selected fires onTabSelected with selecting false, so a programmatic pick
        // also reaches the listener.
        for (int i = 0; i < ordersTabs.getTabCount(); i++) {
            TabLayout.Tab tab = ordersTabs.getTabAt(i);
            if (tab != null && Long.valueOf(orderId).equals(tab.getTag())) {
                tab.select();
                return;
            }
        }
    }

    /**
     * Shows the crew of the chosen order.
     */
    public void refresh() {
        BundleDetails selected = SpecialTransportOrderManager.getInstance().getSelectedOrder();
        Crew crew = selected != null ? selected.getCrew() : null;
        // The crew row is hidden when crew info is switched off, when no order is chosen, or when
        // the chosen order has no crew.
        if (!crewInfoVisible || crew == null) {
            crewView.setText(null);
            crewView.setVisibility(GONE);
            return;
        }
        List<String> parts = new ArrayList<>();
        // Null or empty parts are skipped. A crew with only a number and a driver name shows those
        // two joined by a comma, with no gap left for the car.
        for (String part : new String[]{crew.getCarInfo(), crew.getNumber(), crew.getName()}) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        crewView.setText(TextUtils.join(", ", parts));
        crewView.setVisibility(VISIBLE);
    }

    /**
     * onPaymentStart and onMenuShown have empty defaults, so a host need only implement
     * onOrderSelected.
     */
    public interface CrewInfoListener {
        void onOrderSelected(long orderId);

        default void onPaymentStart() {
        }

        default void onMenuShown() {
        }
    }
}
