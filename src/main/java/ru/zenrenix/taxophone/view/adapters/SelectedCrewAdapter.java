package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;

import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.view.view.order_edit_state.StackAdapter;

/**
 * Fills the item views of the crew swipe stack with the selected crew info.
 */
public class SelectedCrewAdapter implements StackAdapter<Crew> {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CrewListAdapter2.CrewInfoBinder binder;

    public SelectedCrewAdapter(Context context) {
        binder = new CrewListAdapter2.CrewInfoBinder(disposables, context);
    }

    @Override
    public void fillItemView(View itemView, Crew crew) {
        if (crew != null) {
            binder.bindCrew(itemView, crew);
        }
    }

    /**
     * Stops the photo loads still running.
     */
    public void release() {
        disposables.clear();
    }
}
