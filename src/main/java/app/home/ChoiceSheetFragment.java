/*
 * Shows a bottom sheet listing strings, each optionally with an image loaded from a URL, and
 * reports the tapped row's index to a listener before dismissing. The factories turn Discussion
 * filters (name and icon) or options (text) into parallel lists, and newInstance stores them with
 * the listener. onSaveInstanceState writes the title and lists under keys that onCreateView reads
 * back. The inner adapter binds each row by position from those lists and tags the row with its
 * position for the click handler.
 */
package app.home;

import app.feed.SpacerViewHolder;

import app.discussion.Discussion;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fetch.ImageLoader;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dornetix.auto.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bottom sheet with single choice of items.
 */
public class ChoiceSheetFragment extends BottomSheetDialogFragment {

    public interface ItemPickListener {
        void onItemSelected(int index);
    }

    private String title;
    /**
     * Starts empty so getItemCount returns 0 until a factory or restored state replaces it; the
     * adapter casts each entry to CharSequence for the row label.
     */
    private ArrayList items = new ArrayList();
    /**
     * Matched to items by position; when it is null or shorter, the extra rows get no image, and
     * each entry is cast to String and loaded as an image URL.
     */
    private ArrayList icons;
    private ItemPickListener listener;

    public ChoiceSheetFragment() {
        // Required by framework.
    }

    /**
     * Walks the filters once, so the two lists line up by index: the name of filter i becomes row
     * i and its icon becomes that row's image.
     */
    public static ChoiceSheetFragment ofIconItems(String title, ArrayList filters, ItemPickListener listener) {
        // Create instace with icon items.
        ArrayList names = new ArrayList();
        ArrayList icons = new ArrayList();
        for (Iterator it = filters.iterator(); it.hasNext();)
        {
            Discussion.Filter o = (Discussion.Filter) it.next();
            names.add(o.getName());
            icons.add(o.getIcon());
        }
        return newInstance(title, names, icons, listener);
    }

    /**
     * Only the text is kept and icons is passed as null, so every row hides its image card.
     */
    public static ChoiceSheetFragment ofTextItems(String title, ArrayList opts, ItemPickListener listener) {
        // Create instace with text items.
        ArrayList titles = new ArrayList();
        for (Iterator it = opts.iterator(); it.hasNext();)
        {
            Discussion.Option o = (Discussion.Option) it.next();
            titles.add(o.getText());
        }
        return newInstance(title, titles, null, listener);
    }

    /**
     * Fields are set directly, and only title, items and icons are written in onSaveInstanceState. An instance
     * rebuilt through the no-argument constructor therefore has a null listener.
     */
    public static ChoiceSheetFragment newInstance(String title, ArrayList items, ArrayList icons, ItemPickListener listener) {
        // Internal factory method used by others to construct the instance.
        ChoiceSheetFragment fragment = new ChoiceSheetFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.icons = icons;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fttl", title);
        outState.putStringArrayList("fditms", items);
        outState.putStringArrayList("fdicns", icons);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create view of sheet.
        int layoutRes = R.layout.sheet_list;
        ViewGroup view = (ViewGroup) inflater.inflate(layoutRes, container, false);
        // Saved values replace whatever the factory set, so a rebuilt sheet shows the same rows; a
        // missing title key keeps the current title.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("fttl", this.title);
            this.icons = savedInstanceState.getStringArrayList("fdicns");
            ArrayList restored = savedInstanceState.getStringArrayList("fditms");
            // Falling back to an empty list keeps getItemCount() from dereferencing null.
            this.items = restored == null ? new ArrayList() : restored;
        }
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(this.title);
        // A null or empty title removes the header rather than leaving a blank line.
        if (TextUtils.isEmpty(this.title)) {
            titleView.setVisibility(View.GONE);
        }
        ChoiceAdapter adapter = new ChoiceAdapter();
        RecyclerView recycler = view.findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recycler.setAdapter(adapter);
        return view;
    }

    @Override
    public int getTheme() {
        // Use sheet styling.
        return R.style.AppTheme_Sheet;
    }

    /**
     * Reads the enclosing fragment's items and icons on every bind and keeps no copy of its own.
     */
    private class ChoiceAdapter extends RecyclerView.Adapter {

        /**
         * The click handler reads the position from the tag that onBindViewHolder stores on this view, so taps
         * always follow the latest binding.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create item view.
            int layoutRes = R.layout.item_pick;
            final View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            view.setOnClickListener((v) -> onItemClick(view, v));
            return SpacerViewHolder.wrap(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Fill item data.
            if (holder instanceof SpacerViewHolder) {
                View view = ((SpacerViewHolder) holder).getItemView();
                view.setTag(position);
                CardView card = view.findViewById(R.id.imageCard);
                ImageView image = view.findViewById(R.id.icon);
                TextView title = view.findViewById(R.id.title);
                title.setText((CharSequence) ChoiceSheetFragment.this.items.get(position));
                // With 3 items and 2 icons, position 2 is past the end of the icon list and gets
                // null, so its card is hidden just as for an empty URL.
                String url = icons != null && position < ChoiceSheetFragment.this.icons.size() ? (String) ChoiceSheetFragment.this.icons.get(position) : null;
                if (TextUtils.isEmpty(url)) {
                    card.setVisibility(View.GONE);
                } else {
                    card.setVisibility(View.VISIBLE);
                    ImageLoader.createRequest(url).into(image);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Number of items.
            return ChoiceSheetFragment.this.items.size();
        }

        private void onItemClick(View anchor, View view) {
            // Handle clicking on item, report index to listener.
            int index = (int) anchor.getTag();
            if (ChoiceSheetFragment.this.listener != null) {
                ChoiceSheetFragment.this.listener.onItemSelected(index);
            }
            dismiss();
        }
    }
}
