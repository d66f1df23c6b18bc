/*
 * Shows the "usual" crew types of one super group as a vertical list and stores the tapped one as
 * the selected crew type in the CrewManager singleton. The constructor inflates the layout and
 * wires the recycler, divider and adapter, but rows are only filled in refreshView. refreshView
 * resolves the super group, either one passed to setSuperGroup or the parent of the currently
 * selected crew type, and gives the adapter that group's list. A tap re-queries the list through
 * getUsualGroups instead of reading it from the adapter, then notifies the listener once the
 * selection has changed.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseViewSwapLayout;

public class CrewTypeListView extends BaseViewSwapLayout {

    public interface CrewTypeListener {
        void onCrewTypeChanged();

        void onBack2();

        void onCrewReset();
    }

    private CrewTypeAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Parent crew type whose usual groups are listed; while it is null the list is empty.
     */
    private CrewType superGroup;
    private CrewTypeListener listener;

    public CrewTypeListView(Context context) {
        super(context);
        initView();
    }

    /**
     * Asks CrewManager again on every call, so a tap is resolved against the current list; with no
     * super group it gives an empty list.
     */
    private List<CrewType> getUsualGroups() {
        if (superGroup != null)
            return CrewManager.getInstance().getUsualGroups(superGroup);
        else
            return new ArrayList<>();
    }

    private void initView() {
        // Разметка для CrewTypeListView создаётся в layout_menu_select_crew_type_list_view.xml.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);

        // Must run before setupDivider and setupRecycler, because both dereference recyclerView.
        findRecyclerView(view);

        // During construction setSuperGroup cannot have been called yet, so the group here always
        // comes from the selected crew type.
        loadSuperGroup();

        setupDivider();

        // Must run before setupRecycler, which installs this adapter.
        createAdapter();

        setupRecycler();
    }

    private void createAdapter() {
        adapter = new CrewTypeAdapter(getContext());
        adapter.setOnItemClickListener(position -> onCrewTypeSelected(position));
    }

    private void setupDivider() {
        final DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.attrs_divider);
        // If the divider drawable cannot be resolved, the decoration is not added at all.
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
            recyclerView.addItemDecoration(divider);
        }
    }

    private void setupRecycler() {
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Fills superGroup only while it is still null, so a group passed to setSuperGroup is kept;
     * with no selected crew type it stays null.
     */
    private void loadSuperGroup() {
        if (superGroup == null) {
            CrewType currentGroup = CrewManager.getInstance().getSelectedCrewType();
            if (currentGroup != null)
                superGroup = CrewManager.getInstance().getSuperGroup(currentGroup);
        }
    }

    private void findRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
    }

    private void onCrewTypeSelected(int viewIndex) {
        List<CrewType> groups = getUsualGroups();

        // Out-of-range taps are ignored: with 3 groups, index 3 fails 3 <= 2, and with an empty
        // list every index fails against -1.
        if (viewIndex <= groups.size() - 1) {
            CrewType group = groups.get(viewIndex);
            if (group != null) {
                CrewManager.getInstance().setSelectedCrewType(group);

                // Redraws every row so the list reflects the new selection.
                adapter.notifyDataSetChanged();

                if (listener != null)
                    listener.onCrewTypeChanged();
            }
        }
    }

    @Override
    protected void refreshView() {
        loadSuperGroup();

        // Replaces the rows with a freshly loaded list and returns to the top, so stale scroll
        // offsets don't carry over.
        adapter.setItems(getUsualGroups());
        recyclerView.scrollToPosition(0);
    }

    public boolean handleBack() {
        // Consumes back only when a listener exists and the view is laid out; otherwise it returns
        // false so the caller handles back.
        if (listener != null && isViewLaidOut()) {
            listener.onBack2();
            return true;
        }
        return false;
    }

    public void setListener(CrewTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the group; the list changes on the next refreshView, and loadSuperGroup will not
     * overwrite it.
     */
    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
    }

}
