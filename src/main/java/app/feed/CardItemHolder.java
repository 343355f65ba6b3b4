/*
 * Displays one discussion post as a card in a RecyclerView list and passes its three button
 * presses to a listener. create() inflates the layout, and the constructor looks up every view
 * once. bind() then fills the views from a Post and an index that also picks the card style; it
 * calls applySpans() for messages containing "@" and bindVotes() for the star and count. Clicks
 * reach the ItemActionListener only after both setListener() and bind() have run, and each
 * callback gets the holder back so the caller can refresh it through bindVotes() or
 * setActionEnabled().
 */
package app.feed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import cz.dornetix.auto.R;
import cz.dornetix.auto.ui.GroupedCardView;

import app.article.AppSettings;
import app.discussion.Post;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;
import app.ui.RoundedBackgroundSpan;

public class CardItemHolder extends RecyclerView.ViewHolder {

	/**
	 * Receives presses of detailsButton (primary), moreButton (secondary) and favoriteButton
	 * (tertiary), each with the currently bound post and this holder.
	 */
	public interface ItemActionListener {
		void onPrimaryAction(Post item, CardItemHolder holder);
		void onSecondaryAction(Post item, CardItemHolder holder);
		void onTertiaryAction(Post item, CardItemHolder holder);
	}


	private final ImageView avatar;
	private final TextView initialsView;
	private final TextView titleView;
	private final View divider;
	private final TextView subtitleView;
	private final TextView descriptionView;

	private final TextView statusView;
	private final ImageView statusIcon;

	private final MaterialButton detailsButton;
	public final ImageButton moreButton;
	private final ImageButton favoriteButton;

	private final TextView countView;

	private final View firstRow;
	private final View secondRow;
	private final View thirdRow;
	private final View fourthRow;
	private final View fifthRow;

	private final GroupedCardView card;

	/**
	 * Both are set after construction: listener by setListener(), item by each bind(). While
	 * either is still null, the three click handlers do nothing.
	 */
	private ItemActionListener listener;
	private Post item;

	private CardItemHolder(View view) {
		super(view);

		avatar = view.findViewById(R.id.item_image);
		initialsView = view.findViewById(R.id.item_image_initials);
		titleView = view.findViewById(R.id.item_title);
		divider = view.findViewById(R.id.divider1);

		subtitleView = view.findViewById(R.id.item_subtitle);
		descriptionView = view.findViewById(R.id.item_description);

		statusView = view.findViewById(R.id.item_status);
		statusIcon = view.findViewById(R.id.item_status_icon);

		detailsButton = view.findViewById(R.id.primary_button);
		moreButton = view.findViewById(R.id.secondary_button);
		favoriteButton = view.findViewById(R.id.star_button);

		countView = view.findViewById(R.id.comment_text);

		firstRow = view.findViewById(R.id.comment_row1);
		secondRow = view.findViewById(R.id.comment_row2);
		thirdRow = view.findViewById(R.id.comment_row3);
		fourthRow = view.findViewById(R.id.comment_row4);
		fifthRow = view.findViewById(R.id.comment_row5);


		card = view.findViewById(R.id.layout_card);
		// The card geometry comes from dimension resources in pixels, and the base margin is
		// truncated to whole pixels by the int cast.
		card.setBaseMargin((int) view.getResources().getDimension(R.dimen.card_base_margin));
		card.setCornerRadius(view.getResources().getDimension(R.dimen.card_corner_radius));
		card.setBorderWidth(view.getResources().getDimension(R.dimen.card_border_width));

		detailsButton.setOnClickListener(this::onPrimaryClick);
		moreButton.setOnClickListener(this::onSecondaryClick);
		favoriteButton.setOnClickListener(this::onTertiaryClick);

		// Long press on the status icon toggles the description
		if (AppSettings.isDeveloperMode(view.getContext())) {
			statusIcon.setOnLongClickListener(this::toggleDescription);
		}
	}

	public static CardItemHolder create(LayoutInflater inflater, ViewGroup parent) {
		// attachToRoot is false because RecyclerView adds item views to the parent itself; the
		// parent is still passed so the layout params resolve against it.
		View view = inflater.inflate(R.layout.item_card, parent, false);
		return new CardItemHolder(view);
	}

	/**
	 * Each click handler forwards the current item rather than one captured at bind time, so a
	 * recycled holder always reports the post it shows now.
	 */
	private void onPrimaryClick(View v) {
		if (listener != null && item != null) {
			listener.onPrimaryAction(item, this);
		}
	}

	private void onSecondaryClick(View v) {
		if (listener != null && item != null) {
			listener.onSecondaryAction(item, this);
		}
	}

	private void onTertiaryClick(View v) {
		if (listener != null && item != null) {
			listener.onTertiaryAction(item, this);
		}
	}

	/**
	 * Returns true so the long press counts as consumed. The next bind() overrides this toggle
	 * again, showing the description for normal posts and hiding it for others.
	 */
	private boolean toggleDescription(View view) {
		if (descriptionView.getVisibility() != View.VISIBLE) {
			descriptionView.setVisibility(View.VISIBLE);
		} else {
			descriptionView.setVisibility(View.GONE);
		}

		return true;
	}

	private void applySpans(String msg, Context context) {
		String stringToWrite = msg;

		SpannableStringBuilder finalSpannableString = new SpannableStringBuilder();
		int currentPosition = 0;
		String leftOvers = null;

		// currentPosition always points just past the text already appended, either at the start
		// or right after the last token's closing brace.
		while (currentPosition < stringToWrite.length()) {
			int startTagPosition = stringToWrite.indexOf("{@", currentPosition);
			// a "{@" with no closing brace after it is no token, so the rest is plain text
			if (startTagPosition < 0 || stringToWrite.indexOf("}", startTagPosition) < 0) { // we are finished with the entire String
				leftOvers = stringToWrite.substring(currentPosition);
				finalSpannableString.append(leftOvers);
				break;
			}
			// Adding 1 makes the closing brace part of the token, so scanning resumes after it.
			int endTagPosition = stringToWrite.indexOf("}", startTagPosition) + 1;
			leftOvers = stringToWrite.substring(currentPosition, startTagPosition);
			finalSpannableString.append(leftOvers); // first, we add what does not need to be bolded
			// Every brace inside the token is removed, so "{@jan}" is shown as "@jan".
			String toColorString = stringToWrite.substring(startTagPosition, endTagPosition).replace("{", "").replace("}", "");

			int bgColor = context.getColor(R.color.span_background_color);
			int textColor = context.getColor(R.color.span_text_color);

			float borderPx       = context.getResources().getDimension(R.dimen.span_border);
			float borderLeftPx   = context.getResources().getDimension(R.dimen.span_border_side);
			float borderRightPx  = context.getResources().getDimension(R.dimen.span_border_side);
			// 2dp converted with the system display density rather than this view's context; it is
			// passed negated to the span.
			float offsetPx       = 2.0f * Resources.getSystem().getDisplayMetrics().density; // 2dp

			SpannableString spanBold = new SpannableString(toColorString);
			spanBold.setSpan(new StyleSpan(Typeface.BOLD), 0, spanBold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


			spanBold.setSpan(
					new RoundedBackgroundSpan(bgColor, textColor, borderLeftPx, borderRightPx, -offsetPx, borderPx),
					0, spanBold.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			);

			finalSpannableString.append(spanBold);
			currentPosition = endTagPosition;
		}

		// Setting the text replaces any earlier content, which includes the plain text from a
		// previous bind of this recycled holder.
		descriptionView.setText(finalSpannableString);
	}

	/**
	 * Sets every view from the post; because holders are reused, each alternative below sets both
	 * its shown and its hidden state, such as avatar versus initials.
	 */
	public void bind(Post sourceItem, int index) {
		item = sourceItem;

		titleView.setText(sourceItem.nick);
		subtitleView.setText(sourceItem.dateText);

		// Messages without "@" skip tag parsing and are shown as plain text.
		if (!sourceItem.message.contains("@")) {
			descriptionView.setText(sourceItem.message);
		} else {
			applySpans(sourceItem.message, itemView.getContext());
		}

		// Normal posts show the description and, when public, the details button; any other post
		// hides both and shows a status line instead.
		if (sourceItem.isNormal()) {
			divider.setVisibility(View.VISIBLE);
			descriptionView.setVisibility(View.VISIBLE);

			statusView.setVisibility(View.GONE);
			statusIcon.setVisibility(View.GONE);

			if (sourceItem.isPublic()) {
				detailsButton.setVisibility(View.VISIBLE);
			} else {
				detailsButton.setVisibility(View.GONE);
			}
		} else {
			divider.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);

			statusView.setVisibility(View.VISIBLE);
			statusIcon.setVisibility(View.VISIBLE);
			detailsButton.setVisibility(View.GONE);

			// Checked in this order, so a post that is both blocked and hidden shows the upstream
			// error text.
			if (sourceItem.isBlocked()) {
				statusView.setText(R.string.item_status_error_upstream);
			} else if (sourceItem.isHidden()) {
				statusView.setText(R.string.item_status_error_parse);
			} else {
				statusView.setText(R.string.item_status_pending);
			}
		}

		String pictureUrl = sourceItem.avatar;
		// With no picture URL, the old bitmap is cleared so a recycled holder doesn't keep another
		// user's avatar, and initials made from the nick are shown.
		if (pictureUrl != null) {
			ImageLoader.createRequest(pictureUrl).into(avatar);

			initialsView.setVisibility(View.GONE);
			initialsView.setText(null);
		} else {
			avatar.setImageBitmap(null);

			initialsView.setVisibility(View.VISIBLE);
			initialsView.setText(AppUtils.getInitials(sourceItem.nick));
		}

		bindVotes(sourceItem);

		// Re-enables the star on every bind, so a holder reused from an earlier action never keeps
		// a disabled favoriteButton.
		setActionEnabled(true);

		card.setCardStyle(index);

		// Index 0 and 1 hide the first four thread rows. Only index 1 may show fifthRow, and only
		// when highlighted is set.
		if (index == 1 || index == 0) {
			firstRow.setVisibility(View.GONE);
			secondRow.setVisibility(View.GONE);
			thirdRow.setVisibility(View.GONE);
			fourthRow.setVisibility(View.GONE);

			if (index == 0) {
				fifthRow.setVisibility(View.GONE);

			} else {
				fifthRow.setVisibility(sourceItem.highlighted ? View.VISIBLE : View.GONE);

			}
		} else {
			if (sourceItem.highlighted) {
				firstRow.setVisibility(View.VISIBLE);
			} else {
				firstRow.setVisibility(View.GONE);
			}

			if (sourceItem.collapsed && sourceItem.level > 1) {
				thirdRow.setVisibility(View.VISIBLE);
			} else {
				thirdRow.setVisibility(View.GONE);
			}

			// INVISIBLE is the default here, and only level 1 makes the row visible; INVISIBLE
			// keeps the row's space, unlike GONE.
			secondRow.setVisibility(View.INVISIBLE);
			if (sourceItem.level == 1) {
				secondRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.GONE);
				fifthRow.setVisibility(sourceItem.collapsed ? View.VISIBLE : View.GONE);
			}

			if (sourceItem.level == 2) {
				fourthRow.setVisibility(View.VISIBLE);
				fifthRow.setVisibility(View.INVISIBLE);

			}

			if (sourceItem.level > 2) {
				fourthRow.setVisibility(View.INVISIBLE);
				fifthRow.setVisibility(View.GONE);
			}

			// Index 3 hides fifthRow whatever the level rules above chose.
			if (index == 3) {
				fifthRow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns this so the call can be chained onto create().
	 */
	public CardItemHolder setListener(ItemActionListener l) {
		this.listener = l;
		return this;
	}

	/**
	 * Any positive rating shows the filled star; zero or below shows the empty one. Can be
	 * called alone to refresh the star and count without a full bind().
	 */
	public void bindVotes(Post sourceItem) {
		if (sourceItem.rating > 0) {
			favoriteButton.setImageResource(R.drawable.ic_star_foreground);
		} else {
			favoriteButton.setImageResource(R.drawable.ic_star_empty_foreground);
		}
		countView.setText(Integer.toString(sourceItem.plus));
	}

	/**
	 * Only the star button is affected; the details and more buttons are not changed here.
	 */
	public void setActionEnabled(boolean enabled) {
		favoriteButton.setEnabled(enabled);
	}
}
