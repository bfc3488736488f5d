/*
 * Shows VeerTarget items in a RecyclerView, with the title from the display value and the subtitle
 * from the label, and reports row clicks with their adapter position. The list stays null until
 * setItems, so the adapter counts zero rows before then.
 */
package it.syvelio.android.veer.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.syvelio.android.veer.R;
import it.syvelio.android.veer.model.target.VeerTarget;

import java.util.ArrayList;

public class TargetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<VeerTarget> items;
    private OnItemClickListener listener;

    public TargetAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.veer_target, parent, false);
        return new TargetViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VeerTarget target = items.get(position);
        // A null entry leaves the row showing whatever a recycled holder last displayed.
        if (target != null && holder instanceof TargetViewHolder) {
            TargetViewHolder targetHolder = (TargetViewHolder) holder;
            targetHolder.title.setText(target.getDisplayValue());
            targetHolder.subtitle.setText(target.getLabel());
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(ArrayList<VeerTarget> items) {
        // The list is kept by reference, and every row is refreshed at once.
        this.items = items;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private static class TargetViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView title;
        public TextView subtitle;

        private OnItemClickListener listener;

        public TargetViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;

            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            subtitle = (TextView) itemView.findViewById(android.R.id.text2);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at click time, so it follows moves since binding;
                // RecyclerView reports NO_POSITION (-1) when the item has no current position.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
