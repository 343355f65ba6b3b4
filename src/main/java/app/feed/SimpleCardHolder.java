/*
 * Shows only an article's title and highlight badge, and reports taps anywhere on the item to an
 * ArticleClickListener. There is no image, so the click passes null as the image view, and
 * listeners must accept that.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.discussion.Article;
import app.ui.ArticleClickListener;
import cz.dornetix.auto.R;

// a compact card that only shows the article title and its badge
public class SimpleCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final View badge;
    private Article article;
    private ArticleClickListener listener;

    private SimpleCardHolder(View view) {
        super(view);

        titleView = view.findViewById(R.id.title);
        badge = view.findViewById(R.id.badge);

        // The whole item is the click target, not a separate click area.
        view.setOnClickListener(this);
    }

    public static SimpleCardHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new SimpleCardHolder(inflater.inflate(R.layout.fp_simple_holder, parent, false));
    }

    public void bind(Article article) {
        // Stored for onClick. Rebinding a recycled holder replaces it, so a tap reports the
        // article from the latest bind.
        this.article = article;

        titleView.setText(article.getTitle());
        badge.setVisibility(article.isHighlighted() ? View.VISIBLE : View.GONE);
    }

    public SimpleCardHolder setListener(ArticleClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onArticleClick(article, null);
        }
    }
}
