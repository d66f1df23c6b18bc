/*
 * Shows requirements as plain TextView rows built in code, one per requirement, and turns each
 * into text through formatRequirement. The display mode is read when a row is bound, so
 * setDisplayMode affects rows as they are next bound; in PARAMS mode a row click passes the row's
 * bound position to the listener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The requirements (attributes) of a special transport order, one "name - value" row each. In
 * PARAMS mode rows can be tapped to change the value; STATUS and HISTORY only show them.
 */
public class CrewListAdapter extends RecyclerView.Adapter<CrewListAdapter.RequirementViewHolder> {

    public enum CrewListDisplayMode {
        PARAMS,
        STATUS,
        HISTORY
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private List<Requirement> requirements = new ArrayList<>();
    private CrewListDisplayMode displayMode = CrewListDisplayMode.PARAMS;
    private OnItemClickListener listener;

    public CrewListAdapter(Context context) {
        this.context = context;
    }

    public void setRequirements(List<Requirement> requirements) {
        // Keeps the given list itself rather than a copy; null becomes an empty list so
        // getItemCount returns 0.
        this.requirements = requirements != null ? requirements : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(CrewListDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @NonNull
    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // getDimension returns pixels, so padding and text size are set in pixels; the text size
        // uses COMPLEX_UNIT_PX so it is not scaled a second time.
        int padding = (int) context.getResources().getDimension(R.dimen.normal_margin);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.secondary_text_size));
        // RecyclerView.LayoutParams with full width, so each row spans the list and grows to fit
        // its text.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RequirementViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    @Override
    public int getItemCount() {
        return requirements.size();
    }

    /**
     * "name - value"; a flag that is on shows the name alone, an empty value shows "-".
     */
    private String formatRequirement(Requirement requirement) {
        Requirement.Value value = requirement.getValue();
        // A requirement with no value or no value type shows just its name, the same as a flag
        // that is on.
        if (value == null || value.getValueType() == null) {
            return requirement.getName();
        }
        String text;
        switch (value.getValueType()) {
            case BOOL:
                // A flag that is off adds the app_no string after the name, giving "Name - "
                // followed by that word.
                return value.getBooleanValue() ? requirement.getName()
                        : requirement.getName() + " - " + context.getString(R.string.app_no);
            case NUM:
            case NUM_LIST:
                // Numbers and number lists print the decimal value when isDecimalValue is true,
                // else the whole number; e.g. a decimal 2.5 gives "Name - 2.5".
                text = value.isDecimalValue() ? String.valueOf(value.getDecimalValue())
                        : String.valueOf(value.getNumberValue());
                break;
            default:
                // Every other value type prints its string value; a null or empty one becomes "-"
                // below.
                text = value.getStringValue();
                break;
        }
        return requirement.getName() + " - " + (TextUtils.isEmpty(text) ? "-" : text);
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final TextView row;

        RequirementViewHolder(TextView row) {
            super(row);
            this.row = row;
        }

        void bind(Requirement requirement, int position) {
            row.setText(formatRequirement(requirement));
            // Only PARAMS rows are clickable; other modes set the click listener to null, which
            // also clears one left from an earlier bind of this recycled row.
            boolean editable = displayMode == CrewListDisplayMode.PARAMS;
            row.setClickable(editable);
            row.setOnClickListener(editable ? v -> {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            } : null);
        }
    }
}
