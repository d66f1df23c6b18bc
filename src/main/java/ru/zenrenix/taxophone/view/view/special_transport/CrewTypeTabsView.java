/*
 * Pager of crew types from CrewManager that turns the recorded page into a crew type choice for
 * the special transport order. refreshView records the pager's current item, clears any selection
 * and refills the adapter and indicator. confirmSelection then adds the type at that page, if it
 * is available, to SpecialTransportOrderManager and marks the order pending. confirmSelection
 * resets the page to -1, so a second call without a refresh adds nothing.
 */
package ru.zenrenix.taxophone.view.view.special_transport;

import android.content.Context;

import java.util.List;

import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.specialtransport.orders.SpecialTransportOrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import ru.zenrenix.taxophone.view.view.order_edit_state.OrderEditState;

public class CrewTypeTabsView extends CrewGroupPagerView {
    public CrewTypeTabsView(Context context) {
        super(context);
        initPager();
    }

    /**
     * Picks the type at currentPage only when the list exists, the index is in range and the type
     * is available; otherwise it clears the selection. Example: three types with page 1
     * unavailable gives null.
     */
    private void selectCurrentType() {

        List<CrewType> types = CrewManager.getInstance().getCrewTypes(false);
        if (types != null && currentPage < types.size()) {
            CrewType type = types.get(currentPage);
            if (type != null && type.isAvailable()) {
                selectedCrewType = type;
                return;
            }
        }
        selectedCrewType = null;
    }

    private void populateTabs() {
        List<CrewType> types = CrewManager.getInstance().getCrewTypes(false);
        if (types == null) return;

        adapter.setItems(types);
        if (indicator != null) {
            indicator.setupWithViewPager(pager, true);
        }
        adapter.notifyDataSetChanged();
    }

    public void confirmSelection() {
        if (currentPage >= 0) {
            selectCurrentType();
            if (selectedCrewType != null) {
                SpecialTransportOrderManager.getInstance().addCrewType(selectedCrewType.getId());
                SpecialTransportOrderManager.getInstance().setPending(true);
            }
        }

        selectedCrewType = null;
        currentPage = -1;
    }

    @Override
    public void refreshView() {
        currentPage = pager.getCurrentItem();
        selectedCrewType = null;
        populateTabs();
    }

    public boolean trySelectTransport() {
        if (listener != null && isViewLaidOut()) {
            listener.onCrewItemSelected(OrderEditState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }

        return false;
    }
}
