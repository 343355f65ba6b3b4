/*
 * Exercises the discussion screen against the stub server's forum data. Most tests open the thread
 * for forum 901, wait for its seven rows, sign in through the login card and then write, reply,
 * rate, report or edit. They check both the rows shown and the requests the server recorded. Rows
 * are read through row(), which scrolls, measures and lays out the list so that the holder at a
 * position exists. Popup menus and dialogs are driven through Robolectric shadows, picking menu
 * items by index. Setup and tearDown both clear the signed-in user.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import cz.dornetix.login.NoUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the discussion under an article (DiscussionActivity with the stand-in's forum 901). */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {

    /**
     * Created in setUp, so each test starts with untouched forum data and no overrides.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        // Intro state 2 is stored before any screen opens, as DrawerTest's returningUser setup
        // also does.
        AppSettings.setIntroState(2, Screens.app());
        SignIn.prepareDevice();
        // With nobody signed in, signIn() always finds the login card at row 0.
        NoUser.reset();
    }

    /** The next test class meets nobody signed in, too. */
    @After
    public void tearDown() {
        NoUser.reset();
    }

    @Test
    public void aCommentWrittenUnderTheArticleShowsInItsThread() {
        // The app is opened through a view intent for article 1001, and Screens.next picks up the
        // article screen that the main screen starts.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/1001/")));
        Screens.settle(main);
        Activity article = Screens.next(main);
        // "6" is the reply count shown on the article. Tapping it opens the discussion.
        Screens.waitFor("the reply count", () -> Screens.withText(article.getWindow().getDecorView(), "6") != null);
        Screens.tap(Screens.withText(article.getWindow().getDecorView(), "6"));
        DiscussionActivity discussion = (DiscussionActivity) Screens.next(article);
        // Seven rows: the input row on top plus six posts.
        Screens.waitFor("the thread", () -> rows(discussion).size() == 7);
        signIn(discussion);

        View input = row(discussion, 0);
        assertTrue(input.findViewById(R.id.input).isShown());
        ((EditText) input.findViewById(R.id.input)).setText("Konečně rozumná cena.");
        Screens.tap(input.findViewById(R.id.send_button));

        // The new comment is appended as the eighth row, under the signed-in account's nick.
        Screens.waitFor("the new comment", () -> rows(discussion).size() == 8);
        assertEquals("jana.novakova", text(row(discussion, 7), R.id.item_title));
        assertEquals("Konečně rozumná cena.", text(row(discussion, 7), R.id.item_description).trim());
        // A successful send clears the input.
        assertEquals("", ((EditText) row(discussion, 0).findViewById(R.id.input)).getText().toString());
    }

    @Test
    public void aReplyGoesUnderItsPostAndNamesItsAuthor() {
        DiscussionActivity discussion = openThread();
        signIn(discussion);
        // rows: input, petr, jana, petr, karel, redakce, host
        Screens.tap(row(discussion, 4).findViewById(R.id.primary_button));
        // the input leaves the top and follows the post
        View reply = row(discussion, 4);
        // After the reply tap, the input row sits at position 4 and its hint names the author of
        // the post being answered.
        EditText text = reply.findViewById(R.id.input);
        assertEquals("Odpověď pro karel", text.getHint().toString());

        text.setText("Už se těším.");
        Screens.tap(reply.findViewById(R.id.send_button));
        Screens.waitFor("the reply", () -> rows(discussion).size() == 8);

        // The request must go to forum 901 with parentID 4 and carry the text with the author's
        // mention in front. decode() undoes the URL encoding so the text can be matched as typed.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/forum/addcomment/1/901?")
                && r.contains("&parentID=4") && decode(r).contains("text=@karel Už se těším.")));
        // under karel's post and its earlier reply, before the next thread
        assertEquals("@karel Už se těším.", text(row(discussion, 6), R.id.item_description).trim());
        // The next top-level post comes right after the reply, which shows the reply went inside
        // its thread rather than at the end of the list.
        assertEquals("host", text(row(discussion, 7), R.id.item_title));
        // the input is back at the top
        assertNotNull(row(discussion, 0).findViewById(R.id.input));

        // only one's own post offers editing, with the mention as plain text
        assertEquals(1, menu(row(discussion, 1)).getMenu().size());
        // Row 6 is the reply just written, the user's own post. Its menu has report at index 0 (as
        // report() uses) and edit at index 1.
        PopupMenu menu = menu(row(discussion, 6));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edited = edit.findViewById(R.id.comment);
        assertEquals("@karel Už se těším.", edited.getText().toString());
        edited.setText("@karel Už se těším na test.");
        // The positive button saves the edit. The wait polls row 6 until the new text shows.
        Screens.tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        Screens.waitFor("the edited reply", () -> text(row(discussion, 6), R.id.item_description).contains("na test."));
    }

    @Test
    public void anEmptyTextIsRefusedInTheInput() {
        DiscussionActivity discussion = openThread();
        signIn(discussion);
        // Text made only of spaces counts as empty. The error appears in the input row, and the
        // row count stays at 7, so nothing was posted.
        View input = row(discussion, 0);
        ((EditText) input.findViewById(R.id.input)).setText("   ");
        Screens.tap(input.findViewById(R.id.send_button));

        Screens.waitFor("the error", () -> row(discussion, 0).findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE);
        assertEquals(discussion.getString(R.string.comment_error_length), text(row(discussion, 0), R.id.errorMessage));
        assertEquals(7, rows(discussion).size());
    }

    @Test
    public void aFailedRatingTakesTheVoteBack() {
        DiscussionActivity discussion = openThread();
        signIn(discussion);
        // Every rating request answers 500 until the overrides are cleared.
        server.override("www.news-portal.example", "*", "/app_export/forum/setrating/.*", r -> Response.text(500, "x"));
        View petr = row(discussion, 1);
        Screens.tap(petr.findViewById(R.id.star_button));
        // The count goes from 4 to 5 as soon as the star is tapped, before the server answers. The
        // star becoming enabled again marks the end of the request.
        assertEquals("5", text(petr, R.id.comment_text));

        Screens.waitFor("the vote taken back", () -> petr.findViewById(R.id.star_button).isEnabled());
        assertEquals("4", text(petr, R.id.comment_text));

        // Once the overrides are cleared, the same tap succeeds and the count stays at 5.
        server.clearOverrides();
        Screens.tap(petr.findViewById(R.id.star_button));
        Screens.waitFor("the vote", () -> petr.findViewById(R.id.star_button).isEnabled());
        assertEquals("5", text(petr, R.id.comment_text));
    }

    @Test
    public void aSecondReportIsAnsweredAlreadyReported() {
        DiscussionActivity discussion = openThread();
        signIn(discussion);
        // The first report is accepted and the server records post 2 of forum 901 as reported. The
        // same report a second time is answered as already reported.
        assertEquals(discussion.getString(R.string.err_comment_save_ok), report(discussion, 2));
        assertTrue(server.data().isReported(901, 2));
        assertEquals(discussion.getString(R.string.err_already_reported), report(discussion, 2));
    }

    @Test
    public void offlineTheThreadSaysSoWithoutRetry() {
        // A null active network makes the app see no connection before the screen opens.
        shadowOf(Screens.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DiscussionActivity discussion = (DiscussionActivity) Screens.open(
                new Intent(Screens.app(), DiscussionActivity.class).putExtra("disid", 901));
        Screens.waitFor("the status", () -> discussion.findViewById(R.id.list_status).isShown());
        // The status view itself is passed as the root, since View.findViewById returns the view
        // when its own id matches.
        assertEquals(Screens.app().getString(R.string.error_offline), text(discussion.findViewById(R.id.list_status), R.id.list_status));
        assertFalse(discussion.findViewById(R.id.list_retry).isShown());
        ImageView icon = discussion.findViewById(R.id.list_status_image);
        // The icon is checked through the drawable's shadow, which records the resource it was
        // created from.
        assertEquals(R.drawable.ic_offline, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A mention of a nick that begins another nick, and a "{@" with no closing brace, show as written. */
    @Test
    public void mentionsAndBracesShowAsWritten() {
        // The two posts are added in place to the server's list for forum 902, so they are served
        // when the screen loads it. The cast is unchecked.
        List<Map<String, Object>> posts = (List<Map<String, Object>>) server.data().forumThread(902).get("posts");
        posts.add(new LinkedHashMap<>(Map.of("id", 8, "parent", 7, "nick", "jan", "subject", "Re: test",
                "message", "@jana rádo se stalo.", "date", "2025-06-03 09:00:00", "plus", 0, "minus", 0)));
        posts.add(new LinkedHashMap<>(Map.of("id", 9, "parent", 0, "nick", "karel", "subject", "Re: test",
                "message", "Co znamená {@ v textu?", "date", "2025-06-03 10:00:00", "plus", 0, "minus", 0)));
        DiscussionActivity discussion = (DiscussionActivity) Screens.open(
                new Intent(Screens.app(), DiscussionActivity.class).putExtra("disid", 902));
        // Four rows: the input and three posts, so the two added posts show at rows 2 and 3.
        Screens.waitFor("the thread", () -> rows(discussion).size() == 4);
        assertEquals("@jana rádo se stalo.", text(row(discussion, 2), R.id.item_description).trim());
        assertEquals("Co znamená {@ v textu?", text(row(discussion, 3), R.id.item_description).trim());
    }

    /**
     * Opens forum 901 directly through the "disid" extra and returns once the input row and six
     * posts are shown.
     */
    private DiscussionActivity openThread() {
        DiscussionActivity discussion = (DiscussionActivity) Screens.open(
                new Intent(Screens.app(), DiscussionActivity.class).putExtra("disid", 901));
        Screens.waitFor("the thread", () -> rows(discussion).size() == 7);
        return discussion;
    }

    /** Signs in from the login card that stands in place of the input, which then takes its place. */
    private static void signIn(DiscussionActivity discussion) {
        // While signed out, the login card replaces the input, so row 0 has no input field.
        assertNull(row(discussion, 0).findViewById(R.id.input));
        Screens.tap(row(discussion, 0).findViewById(R.id.btn_login));
        // SignIn.follow carries the login through, after which the list swaps the card for the
        // input.
        SignIn.follow(discussion);
        Screens.waitFor("the input", () -> row(discussion, 0).findViewById(R.id.input) != null);
    }

    /** Reports the post in the given row through its menu; the text of the answer dialog. */
    private static String report(DiscussionActivity discussion, int position) {
        PopupMenu menu = menu(row(discussion, position));
        // Menu item 0 is the report entry. The reason text is then typed into the dialog that
        // opens.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText("Spam");
        Screens.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // A one-element array holds the answer dialog, because the lambda cannot assign a local
        // variable.
        Dialog[] answer = new Dialog[1];
        // The answer is the newest dialog that is not the report dialog itself and is an
        // AlertDialog that is showing.
        Screens.waitFor("the answer", () -> (answer[0] = ShadowDialog.getLatestDialog()) != dialog
                && answer[0] instanceof AlertDialog && answer[0].isShowing());
        String message = text(answer[0].getWindow().getDecorView(), android.R.id.message);
        // Dismissing the answer keeps it from being taken for the next report's answer.
        answer[0].dismiss();
        return message;
    }

    private static PopupMenu menu(View row) {
        // The secondary button opens the post's popup menu, which the shadow returns as the latest
        // one.
        Screens.tap(row.findViewById(R.id.secondary_button));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The rows of the list, each scrolled into view as a user would. */
    private static List<View> rows(DiscussionActivity discussion) {
        RecyclerView list = discussion.findViewById(R.id.list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // An entry is null when row() finds no holder at that position.
            out.add(row(discussion, i));
        }
        return out;
    }

    private static View row(DiscussionActivity discussion, int position) {
        RecyclerView list = discussion.findViewById(R.id.list);
        // scrollToPosition only asks for a scroll. Measuring and laying the list out at its own
        // size makes it take effect now, so the holder can be found.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no holder is laid out at that position.
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * URLDecoder also turns '+' into a space, so recorded request URLs can be matched against
     * plain text.
     */
    private static String decode(String url) {
        return URLDecoder.decode(url, StandardCharsets.UTF_8);
    }
}
