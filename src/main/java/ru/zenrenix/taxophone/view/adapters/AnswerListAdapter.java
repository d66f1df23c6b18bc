/*
 * Shows a list of answer strings, each as one button row, and reports taps through the click
 * listener kept by the base adapter. The answer list is held by reference and is read on each
 * bind, so changes made to that list appear when rows are next bound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.base.BaseRecyclerAdapter;

public class AnswerListAdapter extends BaseRecyclerAdapter<AnswerListAdapter.AnswerViewHolder> {

    /**
     * Null until setAnswers is called; getItemCount treats null as an empty list.
     */
    private List<String> answers;

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        holder.bindAnswer(answers.get(position), position);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_answer, parent, false);
        return new AnswerViewHolder(view);
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public void setListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    /**
     * Reuses the inflated item root directly as the button.
     */
    public class AnswerViewHolder extends RecyclerView.ViewHolder {

        private Button button;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            // The root view of list_item_chat_answer must be a Button, or this cast throws
            // ClassCastException.
            button = (Button) itemView;
        }

        public void bindAnswer(String answer, int position) {
            button.setText(answer);
            // The position given here is the one that the base class's click handling receives for
            // this row.
            attachClickListener(button, position);
        }
    }
}
