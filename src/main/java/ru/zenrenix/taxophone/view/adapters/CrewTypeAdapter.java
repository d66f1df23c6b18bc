/*
 * Builds each tariff row in code as a horizontal LinearLayout of image, name and cost, and binds
 * it from the CrewType at that position. The selection is read from CrewManager at bind time, so
 * after it changes a row shows the new bold state only once it is rebound; a tap reports the
 * holder's current adapter position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

/**
 * The tariffs of one super group as a vertical list: image, name and minimal cost. The tariff
 * selected in CrewManager is shown bold.
 */
public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<CrewType> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public CrewTypeAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CrewType> items) {
        // Holds the given list, not a copy; null becomes empty, and every row is rebound.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public CrewTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CrewTypeViewHolder(new LinearLayout(context));
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class CrewTypeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView name;
        private final TextView cost;

        CrewTypeViewHolder(LinearLayout row) {
            super(row);
            // 12 dp converted to pixels, used for the row padding and the gaps on both sides of
            // the name.
            int padding = ScreenUtils.dpToPx(12);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            image = new ImageView(context);
            // A fixed 48 by 32 dp box for the tariff image.
            row.addView(image, new LinearLayout.LayoutParams(ScreenUtils.dpToPx(48), ScreenUtils.dpToPx(32)));

            name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setPadding(padding, 0, padding, 0);
            // Width 0 with weight 1 lets the name take all width the image and cost leave, pushing
            // the cost to the right edge.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            cost = new TextView(context);
            cost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.addView(cost);

            row.setOnClickListener(v -> {
                // Read at click time rather than captured at bind, so the position matches the
                // list after changes; NO_POSITION, while the row is being removed or not yet laid
                // out, is ignored.
                int position = getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position);
                }
            });
        }

        void bind(CrewType crewType) {
            if (crewType == null) {
                // A null crew type leaves the row showing what it was last bound to.
                return;
            }
            image.setImageBitmap(CrewType.decodeImage(crewType.getImage()));
            name.setText(crewType.getName());
            // Uses CrewType.equals against CrewManager's selected type to decide bold.
            boolean selected = crewType.equals(CrewManager.getInstance().getSelectedCrewType());
            name.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            // A minimal cost of 0 or less clears the cost text; e.g. 150 shows the "from" format
            // around PaymentManager's formatted amount.
            cost.setText(crewType.getMinCost() > 0
                    ? context.getString(R.string.available_crew_minimal_cost_format_from,
                    PaymentManager.getInstance().formatAmount(crewType.getMinCost()))
                    : null);
        }
    }
}
