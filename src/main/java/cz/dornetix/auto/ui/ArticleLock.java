/*
 * Shows a purchase lock panel over an article and reports the user's choices to listeners.
 * setupViews finds the child views, shows the login state, and wires the purchase and dismiss
 * buttons to the PurchaseListener. It then replaces the title, body text and button label with
 * values from the "article_lock" object in the remote-config JSON. A LockListener is notified each
 * time the panel is attached to a window. setupViews must run before updateLoginState, because
 * updateLoginState uses the views that setupViews looks up.
 */
package cz.dornetix.auto.ui;

import app.article.RemoteConfigHelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dornetix.auto.PurchaseActivity;
import cz.dornetix.auto.R;
import cz.dornetix.login.LoginSdk;

import org.json.JSONObject;

public class ArticleLock extends FrameLayout {
    private PurchaseListener purchaseListener;
    private LockListener lockListener;

    private View loginPromptView;
    private TextView statusTextView;

    public ArticleLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface LockListener {
        void onLockShown();
    }

    public interface PurchaseListener {
        void onPurchase();
        void onDismiss();
    }

    /**
     * The listener is read at click time, so setPurchaseListener may be called before or after
     * setupViews.
     */
    private void onPurchaseClick(View v) {
        if (purchaseListener != null) {
            purchaseListener.onPurchase();
        }
    }

    private void onDismissClick(View v) {
        if (purchaseListener != null) {
            purchaseListener.onDismiss();
        }
    }

    /**
     * The login state and both buttons are set up before the try block. A remote config that is
     * not valid JSON, or that has no "article_lock" object, therefore only leaves the layout's own
     * texts in place; it does not break the buttons.
     */
    public void setupViews() {
        loginPromptView = findViewById(R.id.loginPrompt);
        statusTextView = findViewById(R.id.statusText);
        updateLoginState();

        Button purchaseButton = findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this::onPurchaseClick);
        findViewById(R.id.dismissButton).setOnClickListener(this::onDismissClick);

        try {
            JSONObject screenData = new JSONObject(RemoteConfigHelper.getPurchaseScreenId());
            JSONObject paramsObject = screenData.getJSONObject("article_lock");

            TextView title = findViewById(R.id.title);
            // The purchase_title string is used only when the "title" key is absent.
            title.setText(paramsObject.optString("title", getContext().getString(R.string.purchase_title)));

            // optString with no fallback returns "" for a missing key. A missing or empty text
            // leaves the text view with the visibility it has in the layout.
            String text = paramsObject.optString("text");
            if (!TextUtils.isEmpty(text)) {
                TextView textView = findViewById(R.id.text);
                PurchaseActivity.applyHighlight(text, textView, textView.getCurrentTextColor());
                textView.setVisibility(View.VISIBLE);
            }

            String button = paramsObject.optString("button");
            if (!TextUtils.isEmpty(button)) {
                purchaseButton.setText(button);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Exactly one of the status text and the login prompt ends up visible. The "logged in as" line
     * is formatted with LoginSdk's display name.
     */
    public void updateLoginState() {
        if (LoginSdk.isLoggedIn()) {
            statusTextView.setVisibility(VISIBLE);
            loginPromptView.setVisibility(GONE);
            String loggedInText = getResources().getString(R.string.logged_in_as, LoginSdk.getDisplayName());
            statusTextView.setText(loggedInText);
        } else {
            statusTextView.setVisibility(GONE);
            loginPromptView.setVisibility(VISIBLE);
        }
    }

    /**
     * This fires on every attach. A LockListener set after the view is already attached misses
     * that attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lockListener != null) {
            lockListener.onLockShown();
        }
    }

    public void setLockListener(LockListener lockListener) {
        this.lockListener = lockListener;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * A null or empty title is ignored, and the current title text stays.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = findViewById(R.id.title);
            titleView.setText(title);
        }
    }
}
