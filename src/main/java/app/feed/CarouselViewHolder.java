/*
 * Binds a TopicBlock to a composite card: headline and menu options, title, partner strip, main
 * article, a large top article with a list of further ones, a call-to-action button, and a
 * horizontal snapping carousel of bottom articles with page indicators. Clicks go to the
 * CarouselListener together with the bound topic, and every article click, including carousel
 * cards through the inner adapter, arrives as onAction. Snap callbacks drive selectPage, which
 * animates the indicators and the next arrow. selectedIndex is shared between selectPage and
 * rebuildIndicators. Click callbacks carry null until bind has run.
 */
package app.feed;

import app.discussion.Article;
import app.discussion.TopicBlock;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;

import app.fetch.ImageLoader;
import app.fetch.AppUtils;

import java.util.ArrayList;

public class CarouselViewHolder extends RecyclerView.ViewHolder {

    /**
     * One adapter per holder, reused on every bind; setItems replaces its list.
     */
    private final CardAdapter adapter = new CardAdapter();
    /**
     * Each animation object is shared by all indicator children that get that animation.
     */
    private final Animation selectedAnimation;
    private final Animation previousAnimation;
    private final Animation otherAnimation;
    private final View nextArrowView;
    private final Button ctaButton;
    private final LinearLayout indicatorContainer;
    private final View bottomContainer;
    private final LinearLayout topArticleList;
    private final TextView topTitleView;
    private final ImageView topImageView;
    private final View topArticlesView;
    private final TextView mainArticleView;
    private final TextView partnerTitleView;
    private final ImageView partnerImageView;
    private final View primaryView;
    private final TextView headlineView;
    private final TextView titleView;
    private final View optionsContainer;
    private final LinearLayout optionList;
    /**
     * -1 means no page is selected. rebuildIndicators resets it so that selecting page 0 after a
     * rebind always runs.
     */
    private int selectedIndex = -1;
    /**
     * The topic from the latest bind. It is also read by the inner adapter when a carousel card is
     * clicked.
     */
    private TopicBlock cardData;
    private CarouselListener listener;

    public CarouselViewHolder(View view) {
        super(view);

        titleView = view.findViewById(R.id.title);
        headlineView = view.findViewById(R.id.headline);
        primaryView = view.findViewById(R.id.main_info);
        partnerImageView = view.findViewById(R.id.partner_image);
        partnerTitleView = view.findViewById(R.id.partner_title);
        mainArticleView = view.findViewById(R.id.main_article);
        topArticlesView = view.findViewById(R.id.top);
        topImageView = view.findViewById(R.id.top_image);
        topTitleView = view.findViewById(R.id.top_title);
        topArticleList = view.findViewById(R.id.top_other);
        bottomContainer = view.findViewById(R.id.bottom_container);
        indicatorContainer = view.findViewById(R.id.indicator);
        ctaButton = view.findViewById(R.id.two_actions_second_half);
        nextArrowView = view.findViewById(R.id.next_arrow);
        optionsContainer = view.findViewById(R.id.options);
        optionList = view.findViewById(R.id.option_list);

        Context ctx = view.getContext();
        int w = AppUtils.getContentWidth(ctx);
        // Measures at the exact content width with an unspecified height, so the poster has a
        // measured width before any layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        View poster = view.findViewById(R.id.poster);
        int pW = poster.getMeasuredWidth();
        // Keeps a 280:170 aspect, with integer division truncating. For example, a width of 560
        // gives 560 * 170 / 280 = 340.
        int pH = pW * 170 / 280;
        poster.getLayoutParams().height = pH;

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView = view.findViewById(R.id.article_list);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off for the inner horizontal list.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        GravitySnapHelper snapHelper = createSnapHelper(layoutManager);
        snapHelper.attachToRecyclerView(recyclerView);

        primaryView.setOnClickListener(this::onPrimaryClick);
        ctaButton.setOnClickListener(this::onSecondaryClick);

        selectedAnimation = AnimationUtils.loadAnimation(ctx, R.anim.carousel_indicator_select);
        previousAnimation = AnimationUtils.loadAnimation(ctx, R.anim.carousel_indicator_select_previous);
        otherAnimation = AnimationUtils.loadAnimation(ctx, R.anim.carousel_indicator_deselect);
    }

    public static CarouselViewHolder create(LayoutInflater inflater, ViewGroup parent, int viewType) {
        int layoutId = viewType == 1 ? R.layout.item_carousel2 : R.layout.item_carousel1;
        return new CarouselViewHolder(inflater.inflate(layoutId, parent, false));
    }

    private GravitySnapHelper createSnapHelper(LinearLayoutManager lm) {
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        // Lets the final item snap to the start as well.
        snapHelper.setSnapLastItem(true);
        // The snapped index is ignored; onPageChanged reads the page from the layout manager
        // instead.
        snapHelper.setSnapListener((idx) -> this.onPageChanged(lm, idx));
        return snapHelper;
    }

    private void onPageChanged(LinearLayoutManager lm, int index) {
        int a = lm.findFirstCompletelyVisibleItemPosition();
        int b = lm.findLastVisibleItemPosition();
        // If no item is fully visible, the first index is -1, and the page becomes the last
        // visible position minus one. For example, a last visible position of 3 selects page 2.
        selectPage(a < 0 ? (b - 1) : a);
    }

    private void onPrimaryClick(View v) {
        if (this.listener != null) {
            this.listener.onOpen(this.cardData);
        }
    }

    private void onSecondaryClick(View v) {
        if (this.listener != null) {
            this.listener.onDetails(this.cardData);
        }
    }

    private void onOptionClick(TopicBlock topic, TopicBlock.MenuEntry entry, View v) {
        if (this.listener != null) {
            this.listener.onOption(topic, entry);
        }
    }

    /**
     * The main, top and further article handlers all report the same onAction event; only the
     * article passed in differs.
     */
    private void onFirstActionClick(Article item, TopicBlock topic, View v) {
        if (this.listener != null) {
            this.listener.onAction(item, topic);
        }
    }

    private void onSecondActionClick(Article item, TopicBlock topic, View v) {
        if (this.listener != null) {
            this.listener.onAction(item, topic);
        }
    }

    private void onThirdActionClick(Article item, TopicBlock topic, View v) {
        if (this.listener != null) {
            this.listener.onAction(item, topic);
        }
    }

    private void selectPage(int index) {
        // Skips repeated snaps to the same page, so the animations do not restart.
        if (index != selectedIndex) {
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                View page = indicatorContainer.getChildAt(i);
                // Each indicator gets exactly one animation: the new page is selected, the page
                // that was selected before runs the "previous" animation, and every other page is
                // deselected.
                if (i == index) {
                    page.startAnimation(selectedAnimation);
                } else if (i == selectedIndex) {
                    page.startAnimation(previousAnimation);
                } else {
                    page.startAnimation(otherAnimation);
                }
            }
            // The next arrow fades out on the last page and fades back in on any other page while
            // hidden, also after a rebind. With a single page, selecting page 0 hides it.
            if (index == adapter.items.size() - 1) {
                Animation out = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_out);
                nextArrowView.startAnimation(out);
                nextArrowView.setVisibility(View.GONE);
            } else if (nextArrowView.getVisibility() != View.VISIBLE) {
                nextArrowView.setVisibility(View.VISIBLE);
                Animation in = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
                nextArrowView.startAnimation(in);
            }
            // Recorded last, so the loop above can still tell which indicator was the previous
            // page.
            selectedIndex = index;
        }
    }

    private void rebuildIndicators(int count) {
        // Removes the old indicators before adding new ones, since the holder is reused across
        // binds.
        indicatorContainer.removeAllViews();
        // Resetting to -1 makes the next selectPage call animate every new indicator.
        selectedIndex = -1;
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (int i = 0; i < count; i++) {
            // Inflated without attaching and then added, giving exactly one indicator per bottom
            // article.
            View v = inflater.inflate(R.layout.item_carousel_indicator, indicatorContainer, false);
            indicatorContainer.addView(v);
        }
    }

    public CarouselViewHolder setListener(CarouselListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(TopicBlock topic) {
        this.cardData = topic;
        Context ctx = itemView.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Label and menu options
        headlineView.setText(topic.getLabel());
        // The headline is hidden when the label is null or empty.
        this.headlineView.setVisibility(TextUtils.isEmpty(topic.getLabel()) ? View.GONE : View.VISIBLE);
        // Options from the previous bind are removed before new ones are added.
        optionList.removeAllViews();
        ArrayList<TopicBlock.MenuEntry> options = topic.getMenu();
        if (options != null && !options.isEmpty()) {
            optionsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < options.size(); i++) {
                final TopicBlock.MenuEntry entry = options.get(i);
                TextView entryView = (TextView) inflater.inflate(R.layout.item_carousel_option, optionList, false);
                entryView.setText(entry.title);
                // Each lambda captures its own entry, so each option reports its own menu entry.
                entryView.setOnClickListener((v) -> this.onOptionClick(topic, entry, v));
                optionList.addView(entryView);
            }
        } else {
            optionsContainer.setVisibility(View.GONE);
        }
        titleView.setText(topic.getTitle());
        titleView.setVisibility(TextUtils.isEmpty(topic.getTitle()) ? View.GONE : View.VISIBLE);

        // Partner info
        if (topic.hasPartner()) {
            primaryView.setVisibility(View.VISIBLE);
            // Without an image, the bitmap is cleared so a reused holder does not show the
            // previous partner's image. The label then uses the second string, which includes the
            // partner title.
            if (TextUtils.isEmpty(topic.getPartnerImage())) {
                this.partnerImageView.setVisibility(View.GONE);
                this.partnerImageView.setImageBitmap(null);
                partnerTitleView.setText(ctx.getResources().getString(R.string.carousel_label_partner2, topic.getPartnerTitle()));
            } else {
                this.partnerImageView.setVisibility(View.VISIBLE);
                ImageLoader.load(topic.getPartnerImage()).into(partnerImageView);
                // With an image, the label is the first string, which does not take the partner
                // title.
                partnerTitleView.setText(ctx.getResources().getString(R.string.carousel_label_partner1));
            }

        } else {
            primaryView.setVisibility(View.GONE);
        }

        // Main article
        Article mainArticle = topic.getMainArticle();
        if (mainArticle != null) {
            mainArticleView.setText(mainArticle.getTitle());
            mainArticleView.setVisibility(View.VISIBLE);
            mainArticleView.setOnClickListener((v) -> this.onFirstActionClick(mainArticle, topic, v));
        } else {
            mainArticleView.setVisibility(View.GONE);
        }

        // Top & other articles
        ArrayList<Article> topArticles = topic.getTopArticles();
        if (topArticles != null && !topArticles.isEmpty()) {
            // The first top article is shown large. Articles from index 1 onward fill the list
            // below it.
            final Article topArticle = topArticles.get(0);
            if (TextUtils.isEmpty(topArticle.getImageUrl())) {
                topImageView.setVisibility(View.GONE);
                topImageView.setImageBitmap(null);
            } else {
                ImageLoader.load(topArticle.getImageUrl()).into(topImageView);
                topImageView.setVisibility(View.VISIBLE);
            }
            topTitleView.setText(topArticle.getTitle());
            topArticlesView.setVisibility(View.VISIBLE);
            topArticlesView.findViewById(R.id.article_container).setOnClickListener((v) -> this.onSecondActionClick(topArticle, topic, v));
            // Theme 1 selects the second article row layout; any other value selects the first.
            int layoutId = topic.getTheme() == 1 ? R.layout.item_carousel_option_article2 : R.layout.item_carousel_option_article1;
            // The list is cleared only on this path. When there are no top articles, the whole
            // section is hidden instead.
            topArticleList.removeAllViews();
            for (int i = 1; i < topArticles.size(); i++) {
                final Article article = topArticles.get(i);
                View view = inflater.inflate(layoutId, topArticleList, false);
                TextView textView = view.findViewById(R.id.title);
                textView.setText(article.getTitle());
                view.findViewById(R.id.article_container).setOnClickListener((v) -> this.onThirdActionClick(article, topic, v));
                topArticleList.addView(view);
            }
        } else {
            topArticlesView.setVisibility(View.GONE);
        }

        // Call to action button
        String ctaText = topic.getCtaText();
        // The text is set even when it is empty; the button is then hidden.
        ctaButton.setText(ctaText);
        if (TextUtils.isEmpty(ctaText)) {
            ctaButton.setVisibility(View.GONE);
        } else {
            ctaButton.setVisibility(View.VISIBLE);
        }

        // Bottom articles
        ArrayList<Article> bottomArticles = topic.getBottomArticles();
        if (bottomArticles != null && !bottomArticles.isEmpty()) {
            bottomContainer.setVisibility(View.VISIBLE);
            // The topic theme is passed as the adapter's layout choice for the cards.
            adapter.setItems(bottomArticles, topic.getTheme());
            // Rebuilding resets selectedIndex, so selectPage(0) runs fully. It animates page 0 and
            // sets the arrow; with a single bottom article, the arrow is hidden.
            rebuildIndicators(bottomArticles.size());
            selectPage(0);
        } else {
            // When hidden, the adapter and indicators keep their data from the previous bind.
            bottomContainer.setVisibility(View.GONE);
        }
    }

    public interface CarouselListener {
        void onOpen(TopicBlock topic);

        void onAction(Article item, TopicBlock topic);

        void onOption(TopicBlock topic, TopicBlock.MenuEntry entry);

        void onDetails(TopicBlock topic);
    }

    /**
     * A non-static inner class, so its card clicks read the holder's current listener and
     * cardData.
     */
    private class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CardViewHolder.ItemSelectListener {

        private ArrayList<Article> items = new ArrayList<>();
        private int viewType;

        public CardAdapter() {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((CardViewHolder) holder).bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the stored theme, not the viewType parameter. That parameter stays 0 here
            // because getItemViewType is not overridden.
            return CardViewHolder.create(LayoutInflater.from(parent.getContext()), parent, this.viewType)
                    .setListener(this);
        }

        public void setItems(ArrayList<Article> items, int viewType) {
            // Keeps the caller's list reference rather than a copy.
            this.items = items;
            this.viewType = viewType;
            // Rebinds every card for the new list.
            this.notifyDataSetChanged();
        }

        @Override
        public void onSelected(Article item) {
            if (listener != null) {
                // Carousel card clicks are reported as onAction with the topic from the latest
                // bind.
                listener.onAction(item, cardData);
            }
        }
    }
}
