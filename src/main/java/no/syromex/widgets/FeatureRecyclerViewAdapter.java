/*
 * RecyclerView adapter that shows each Feature in a two-line list_item_deviation row.
 * onBindViewHolder picks the title and body by the feature's type and records the bound feature in
 * the holder. A click on a row reports its adapter position and that feature to the
 * OnClickListener.
 */
package no.syromex.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import no.syromex.Feature2Struct;
import no.syromex.R;
import no.syromex.core.Feature;

public class FeatureRecyclerViewAdapter extends RecyclerView.Adapter<FeatureRecyclerViewAdapter.ViewHolder> {

    private OnClickListener onClickListener_;
    /**
     * The list is held as passed, so callers that change it must notify the adapter themselves.
     */
    final List<Feature> items;

    public FeatureRecyclerViewAdapter(List<Feature> items, OnClickListener listener_) {
        this.items = items;
        this.onClickListener_ = listener_;
    }

    @Override
    public FeatureRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_deviation, parent, false);
        return new ViewHolder(view, onClickListener_);
    }

    @Override
    public void onBindViewHolder(FeatureRecyclerViewAdapter.ViewHolder holder, int position) {
        Feature feature = items.get(position);
        String title;
        String body;
        if (feature instanceof Feature2Struct) {
            Feature2Struct struct = (Feature2Struct) feature;
            // Feature2Struct rows show "id - description" as the title and the comment as the
            // body. For example, id 42 and description "Hull" give "42 - Hull".
            title = String.format(Locale.getDefault(), "%d - %s", struct.id, struct.description);
            body = struct.comment;
        } else {
            // Other features show only the id as the title and the description as the body.
            title = String.format(Locale.US, "%d", feature.id);
            body = feature.description;
        }
        holder.titleTextView.setText(title);
        holder.bodyTextView.setText(body);
        // Stored so the click handler reports the feature bound most recently to this row.
        holder.currentItem = feature;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public Feature currentItem;
        public TextView titleTextView;
        public TextView bodyTextView;

        public ViewHolder(View itemView, final OnClickListener onClickListener) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.value1);
            bodyTextView = (TextView) itemView.findViewById(R.id.value2);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onClickListener != null) {
                        // getAdapterPosition() is RecyclerView.NO_POSITION (-1) when the row's
                        // position is no longer known, such as after its item was removed.
                        onClickListener.onFeatureClick(getAdapterPosition(), currentItem);
                    }
                }
            });
        }
    }

    public interface OnClickListener {
        void onFeatureClick(int position, Feature item);
    }
}
