/*
 * Shows the comment composer row: the current user's name and avatar, an input field with a
 * remaining-character counter, and send and clear buttons. The constructor adds a TextWatcher that
 * recomputes the counter and button states on each text change. bind() sets the post being replied
 * to, or none, together with the user, and recomputes the clear button itself because no text
 * change happens then. onSend receives the trimmed text, the bound post and this holder, so the
 * caller can use setLoading() and showError() on it while the send runs.
 */
package app.feed;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;
import cz.dornetix.auto.ui.GroupedCardView;
import cz.dornetix.login.UserInfo;

import app.discussion.Post;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;

/**
 * Input row for composing a comment, either new or as a reply to an item.
 * Shows how many of the 2000 characters remain.
 */
public class CommentInputHolder extends RecyclerView.ViewHolder {

	public interface ReplyListener {
		void onSend(String text, Post item, CommentInputHolder holder);
		void onClear();
	}

	private final ImageView avatar;
	private final TextView initialsView;
	private final TextView nameView;
	private final EditText input;
	private final TextView counterView;
	private final Button sendButton;
	private final Button clearButton;
	private final ProgressBar progressBar;
	private final TextView errorView;

	private final View firstRow;
	private final View secondRow;
	private final View thirdRow;
	private final View fourthRow;
	private final View container;

	private final GroupedCardView card;
	private ReplyListener listener;
	private Post item;

	private CommentInputHolder(View view) {
		super(view);

		avatar      = view.findViewById(R.id.item_image);
		initialsView= view.findViewById(R.id.item_image_initials);
		nameView    = view.findViewById(R.id.item_title);
		input       = view.findViewById(R.id.input);
		counterView = view.findViewById(R.id.characterLength);
		sendButton = view.findViewById(R.id.send_button);
		clearButton = view.findViewById(R.id.clear_button);
		progressBar = view.findViewById(R.id.progressBar);
		errorView = view.findViewById(R.id.errorMessage);


		firstRow = view.findViewById(R.id.comment_row1);
		// secondRow is looked up from comment_row3 and thirdRow from comment_row2, so the field
		// names don't follow the id numbers.
		secondRow = view.findViewById(R.id.comment_row3);
		thirdRow = view.findViewById(R.id.comment_row2);
		fourthRow = view.findViewById(R.id.comment_row4);
		container = view.findViewById(R.id.comment_input_container);


		card = view.findViewById(R.id.layout_card);
		card.setBaseMargin((int) view.getResources().getDimension(R.dimen.card_base_margin));
		card.setCornerRadius(view.getResources().getDimension(R.dimen.card_corner_radius));
		card.setBorderWidth(view.getResources().getDimension(R.dimen.card_border_width));

		errorView.setVisibility(View.GONE);
		sendButton.setOnClickListener(this::onSendClick);

		clearButton.setOnClickListener(this::onClearClick);


		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The remaining count can drop below zero: 2010 typed characters give -10.
				int counter = getInput().getText().toString().length();
				int counterRemaining = 2000 - counter;

				// The remaining count both picks the plural form and fills its placeholder; the
				// result is parsed as HTML, so the resource may carry markup.
				String pl = view.getResources().getQuantityString(R.plurals.counterText, counterRemaining, counterRemaining);
				getCounterView().setText(Html.fromHtml(pl));

				// The untrimmed length is used, so input of only spaces enables send, yet onSend
				// then receives an empty string.
				getSendButton().setEnabled(counter > 0);

				// Clear stays usable with empty input while a reply target is bound, so the reply
				// can still be cancelled.
				getClearButton().setEnabled(counter > 0 || getItem() != null);
			}
		});

		// Order matters: setLoading(false) enables all the controls, then reset() empties the
		// input, which fires the watcher and disables send and clear again while no item is bound.
		setLoading(false);
		reset();
	}

	public static CommentInputHolder create(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_comment_input, parent, false);
		return new CommentInputHolder(view);
	}

	private void onSendClick(View v) {

		if (listener == null) return;
		listener.onSend(input.getText().toString().trim(), item, this);
	}

	private void onClearClick(View v) {
		// The input and error are cleared before the listener is told; the bound item itself stays
		// until the next bind().
		reset();
		if (listener == null) return;
		listener.onClear();
	}

	public void reset() {
		// Setting the text fires the TextWatcher, so the counter and buttons update as well.
		input.setText(null);
		errorView.setVisibility(View.GONE);
		errorView.setText(null);
	}

	/** Binds the item being replied to (or null) and the current user's info. */
	public void bind(Post sourceItem, UserInfo user, int index) {
		item = sourceItem;
		// Without a reply target, the reply container is hidden and the generic hint is used.
		if (sourceItem == null) {
			container.setVisibility(View.GONE);

			input.setHint(R.string.comment_input_hint);
		} else {
			container.setVisibility(View.VISIBLE);

			// Level 0 hides secondRow and fourthRow. Every deeper level shows fourthRow, and shows
			// secondRow only when collapsed is set.
			if (sourceItem.level == 0) {
				firstRow.setVisibility(sourceItem.highlighted ? View.VISIBLE : View.GONE);
				secondRow.setVisibility(View.GONE);
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.GONE);
			} else if (sourceItem.level == 1) {
				firstRow.setVisibility(sourceItem.highlighted ? View.VISIBLE : View.GONE);
				secondRow.setVisibility(sourceItem.collapsed ? View.VISIBLE : View.GONE);
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.VISIBLE);
			} else {
				firstRow.setVisibility(sourceItem.highlighted ? View.VISIBLE : View.GONE);
				secondRow.setVisibility(sourceItem.collapsed ? View.VISIBLE : View.GONE);
				thirdRow.setVisibility(View.VISIBLE);
				fourthRow.setVisibility(View.VISIBLE);
			}
			// The nick is HTML-escaped before being put into the resource string and parsed, so
			// markup characters in a nick show as text.
			String userName = itemView.getResources().getString(R.string.comment_input_hint_reply, Html.escapeHtml(sourceItem.nick));
			input.setHint(Html.fromHtml(userName));
		}

		// With a null user, the name, avatar and initials keep whatever the previous bind set.
		if (user != null) {
			String name = user.getDisplayName();
			// The display name is shown, and the initials are derived from it.
			if (TextUtils.isEmpty(name)) {
				name = user.getDisplayName();
			}
			nameView.setText(name);

			String pictureUrl = user.getPictureUrl();
			if (pictureUrl != null) {
				ImageLoader.createRequest(pictureUrl).into(avatar);

				initialsView.setVisibility(View.GONE);
				initialsView.setText(null);
			} else {
				avatar.setImageBitmap(null);

				initialsView.setVisibility(View.VISIBLE);
				initialsView.setText(AppUtils.getInitials(name));
			}
		}

		card.setCardStyle(index);

		// bind() changes the item without a text change, so the watcher's clear rule is applied
		// again here.
		clearButton.setEnabled(input.getText().length() > 0 || sourceItem != null);
	}

	public CommentInputHolder setListener(ReplyListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Displays an error for the given result code.
	 * Call with 0 to clear the error.
	 */
	public void showError(int errorCode) {
		// Zero clears the message; -3 and -106 each map to their own string, and any other nonzero
		// code shows the generic unknown error.
		if (errorCode == 0) {
			errorView.setVisibility(View.GONE);
			errorView.setText(null);
		} else {
			errorView.setVisibility(View.VISIBLE);
			if (errorCode == -3) {
				errorView.setText(R.string.error_empty);
			} else if (errorCode == -106) {
				errorView.setText(R.string.comment_error_length);
			} else {
				errorView.setText(R.string.error_unknown);
			}
		}
	}

	private EditText getInput() {
		return input;
	}

	private TextView getCounterView() {
		return counterView;
	}

	private Button getSendButton() {
		return sendButton;
	}

	private Button getClearButton() {
		return clearButton;
	}

	private Post getItem() {
		return item;
	}

	/**
	 * Toggles the input field and buttons into a disabled/loading state.
	 */
	public void setLoading(boolean loading) {
		// Ending loading enables send and clear even when the input is empty; the next text change
		// or bind() recomputes them.
		input.setEnabled(!loading);
		sendButton.setEnabled(!loading);
		clearButton.setEnabled(!loading);

		if (loading) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}
}
