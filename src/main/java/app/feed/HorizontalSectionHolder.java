/*
 * Shows a section header with a title and subtitle above a horizontally scrolling row of video
 * cards. The inner adapter reads the holder's items field directly, so setItems swaps the data and
 * triggers a full rebind. Each created card gets the adapter as its click listener, and the
 * adapter forwards each tap to whatever outer listener is set at that moment. Items are held in a
 * raw list, and each entry is cast to VideoItem when it is bound.
 */
package app.feed;

import app.discussion.VideoItem;
import app.ui.VideoClickListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;
import java.util.ArrayList;

// holds a title/subtitle header with a horizontally scrolling list of video cards below it
public class HorizontalSectionHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView subtitleView;
    private final ItemAdapter adapter;
    /**
     * Shared with ItemAdapter; a null or empty list means no cards.
     */
    private ArrayList items;
    private VideoClickListener imageListener;

    private HorizontalSectionHolder(View view) {
        super(view);

        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.section_subtitle);

        RecyclerView grid = view.findViewById(R.id.videos_grid);
        grid.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        // Turned off so the inner row does not take part in nested scrolling with the scrolling
        // parent that encloses it.
        grid.setNestedScrollingEnabled(false);

        adapter = new ItemAdapter();
        grid.setAdapter(adapter);
    }

    public static HorizontalSectionHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new HorizontalSectionHolder(inflater.inflate(R.layout.section_item, parent, false));
    }

    public HorizontalSectionHolder setImageListener(VideoClickListener imageListener) {
        this.imageListener = imageListener;
        return this;
    }

    public void setSubtitle(String value) {
        subtitleView.setText(value);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The reference is stored, not copied, so later changes to the list reach the adapter only on
     * its next rebind or another setItems call.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends RecyclerView.Adapter implements VideoClickListener {

        @Override
        public int getItemCount() {
            return items != null && !items.isEmpty() ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every element must be a VideoItem, or the cast here fails.
            VideoItem video = (VideoItem) items.get(position);
            ((ImageCardViewHolder) holder).bind(video);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // All cards share this adapter as their listener, so cards need no rebinding when the
            // outer listener changes.
            return ImageCardViewHolder.create(LayoutInflater.from(viewGroup.getContext()), viewGroup).setListener(this);
        }

        /**
         * The outer listener is read on every onVideoClick, so setImageListener may be called after cards
         * exist. With no listener the request is dropped.
         */
        @Override
        public void onVideoClick(VideoItem item, ImageView imageView) {
            if (imageListener != null) {
                imageListener.onVideoClick(item, imageView);
            }
        }
    }
}
