package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crew.CrewManager;
import ru.zenrenix.taxophone.core.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDetails;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.ScreenUtils;

/**
 * The order options page: one row per option of the crew type (a check box, a value to step
 * through, a number or a text). Choices go straight to RequirementsManager. For a created order
 * the crew type is the one of the details being edited.
 */
public class MenuSelectRequirementsListView extends MenuBaseView {

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Callbacks of the options page. Hosts override the ones they need.
     */
    public interface RequirementsListener {
        // An option value changed.
        default void onRequirementsChanged() {
        }

        // The list was built again.
        default void onRequirementsUpdated() {
        }

        // The user is done with the options.
        default void onRequirementsConfirmed() {
        }

        // The user dropped every choice.
        default void onSelectionCleared() {
        }

        // The comment option was chosen.
        default void onAddCommentClicked() {
        }

        // The phone option was chosen.
        default void onAddPhoneClicked() {
        }
    }

    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.##");

    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private OrderDetails updatedOrder;
    private RequirementsListener listener;
    private LinearLayout rows;

    public MenuSelectRequirementsListView(Context context) {
        this(context, null);
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) { // as the layouts inflate it
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(createButton(R.string.app_cancel, v -> clearSelection()));
        buttons.addView(createButton(R.string.fragment_referral_code_checked_button, v -> {
            if (listener != null) {
                listener.onRequirementsConfirmed();
            }
        }));
        column.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView createButton(int textRes, OnClickListener onClick) {
        int padding = ScreenUtils.dpToPx(12);
        TextView button = new TextView(getContext());
        button.setText(textRes);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(onClick);
        return button;
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(OrderDetails updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public OrderDetails getUpdatedOrder() {
        return updatedOrder;
    }

    private CrewType getCrewType() {
        if (workMode == WorkMode.CREATED_ORDER) {
            return updatedOrder != null ? updatedOrder.getCrewType() : null;
        }
        return CrewManager.getInstance().getSelectedCrewType();
    }

    @Override
    public void initView() {
        refresh();
    }

    /**
     * Builds the rows again from the crew type's options and their chosen values.
     */
    public void refresh() {
        rows.removeAllViews();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirementsForType(getCrewType());
        for (Requirement requirement : requirements) {
            if (requirement.getValue() != null && requirement.getValue().getValueType() != null) {
                rows.addView(createRow(requirement));
            }
        }
        if (listener != null) {
            listener.onRequirementsUpdated();
        }
    }

    private View createRow(Requirement requirement) {
        int padding = ScreenUtils.dpToPx(12);
        Requirement.Value value = requirement.getValue();
        switch (value.getValueType()) {
            case BOOL: {
                CheckBox box = new CheckBox(getContext());
                box.setText(requirement.getName());
                box.setChecked(value.getBooleanValue() && isSelected(requirement));
                box.setPadding(padding, padding, padding, padding);
                box.setOnCheckedChangeListener((v, checked) -> {
                    value.setCurrentValue(checked);
                    choose(requirement, checked);
                });
                return box;
            }
            case NUM_LIST:
            case ENUM: {
                TextView text = new TextView(getContext());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setPadding(padding, padding, padding, padding);
                text.setText(describe(requirement));
                // Each tap moves on to the next allowed value.
                text.setOnClickListener(v -> {
                    stepValue(value);
                    choose(requirement, true);
                    text.setText(describe(requirement));
                });
                return text;
            }
            default: {
                boolean number = value.getValueType() == Requirement.ValueType.NUM;
                EditText edit = new EditText(getContext());
                edit.setHint(requirement.getName());
                edit.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_CLASS_TEXT);
                if (isSelected(requirement)) {
                    edit.setText(number ? NUMBER_FORMAT.format(value.getDecimalValue()) : value.getStringValue());
                }
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString().trim();
                        if (number) {
                            try {
                                value.setCurrentValue(Double.parseDouble(text.replace(',', '.')));
                            } catch (NumberFormatException e) {
                                text = "";
                            }
                        } else {
                            value.setCurrentValue(text);
                        }
                        choose(requirement, !TextUtils.isEmpty(text));
                    }
                });
                return edit;
            }
        }
    }

    private String describe(Requirement requirement) {
        Requirement.Value value = requirement.getValue();
        if (!isSelected(requirement)) {
            return requirement.getName();
        }
        String shown = value.getValueType() == Requirement.ValueType.ENUM ? value.getStringValue()
                : NUMBER_FORMAT.format(value.getDecimalValue());
        return String.format("%1$s - %2$s", requirement.getName(), shown);
    }

    private static void stepValue(Requirement.Value value) {
        if (value.getValueType() == Requirement.ValueType.ENUM) {
            List<String> items = value.getTypeStrListValues();
            if (!items.isEmpty()) {
                int next = (items.indexOf(value.getStringValue()) + 1) % items.size();
                value.setCurrentValue(items.get(next));
            }
        } else {
            List<Double> items = value.getTypeNumListValues();
            if (!items.isEmpty()) {
                int next = (items.indexOf(value.getDecimalValue()) + 1) % items.size();
                value.setCurrentValue(items.get(next));
            }
        }
    }

    private boolean isSelected(Requirement requirement) {
        return RequirementsManager.getInstance().getSelectedRequirementIds(getCrewType())
                .contains(requirement.getRequirementId());
    }

    private void choose(Requirement requirement, boolean chosen) {
        if (chosen) {
            RequirementsManager.getInstance().select(requirement);
        } else {
            RequirementsManager.getInstance().unselect(requirement);
        }
        if (listener != null) {
            listener.onRequirementsChanged();
        }
    }

    private void clearSelection() {
        for (Requirement requirement : RequirementsManager.getInstance().getRequirementsForType(getCrewType())) {
            RequirementsManager.getInstance().unselect(requirement);
        }
        refresh();
        if (listener != null) {
            listener.onRequirementsChanged();
            listener.onSelectionCleared();
        }
    }
}
