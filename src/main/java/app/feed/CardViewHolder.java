/*
 * Shows an article's title on a card that is 60% of the screen width and reports clicks on the
 * card to an ItemSelectListener. bind stores the article that the next click reports.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fetch.AppUtils;

import app.discussion.Article;
import cz.dornetix.auto.R;

public class CardViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private Article boundItem;
    private ItemSelectListener listener;

    public CardViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.title);
        // The width is set on the inflated layout params. For example, a screen width of 1080
        // gives (int) 648.0 = 648.
        view.getLayoutParams().width = (int) (AppUtils.getScreenWidth(view.getContext()) * 0.6F);
        view.findViewById(R.id.article_container).setOnClickListener(this::onItemClicked);
    }

    public static CardViewHolder create(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // View type 1 selects the second card layout; any other value selects the first.
        int layoutId = viewType == 1
                ? R.layout.item_list_card2
                : R.layout.item_list_card1;
        return new CardViewHolder(
                inflater.inflate(layoutId, parent, false)
        );
    }

    private void onItemClicked(View v) {
        if (this.listener != null) {
            // Reports whatever article was last bound, which is null if the card is clicked before
            // bind.
            this.listener.onSelected(this.boundItem);
        }
    }

    public void bind(Article item) {
        this.boundItem = item;
        this.titleView.setText(item.getTitle());
    }

    /**
     * Returns the holder so the call can be chained after create.
     */
    public CardViewHolder setListener(ItemSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ItemSelectListener {
        void onSelected(Article item);
    }
}
