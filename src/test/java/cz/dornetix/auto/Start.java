/*
 * Runs the app's start path as a manual run that asserts nothing. It opens the launcher intent, or
 * a VIEW intent for the link property, and then follows each screen to the next one it starts,
 * settling it first. With a login property on MainActivity it signs in through SignIn, may sign
 * out again, and opens the drawer. The last screen is drawn into a bitmap, written as a PNG, and
 * its texts are printed.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.article.AppSettings;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The README's start, not a test (the test command does not run it): the app as a user starts it,
 * under Robolectric, with the content server stand-in that the plugin in src/test/resources starts
 * first. App.onCreate runs, then the manifest's launcher activity, or with -Dlink=URL the activity
 * the manifest names for that VIEW link; activities the app starts are started in turn, as Android
 * would. When the screen has settled it is saved to target/screen.png and its texts are printed.
 * -Dreturning=true starts as a returning user (onboarding already done). -Dlogin=EMAIL then taps
 * the drawer's sign-in, plays the browser's part for that user of the stand-in (SignIn), and
 * shows the drawer; -Dlogout=true signs out again before that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Stored before the first activity opens, so the launcher already reads the returning
        // state.
        if (Boolean.getBoolean("returning")) {
            AppSettings.setIntroState(2, Screens.app());
        }
        String link = System.getProperty("link", "");
        Activity activity = Screens.open(link.isEmpty()
                ? Screens.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Capped at five hops so that screens which keep starting others cannot loop for ever; a
        // null activity ends the loop as well.
        for (int started = 0; activity != null && started < 5; started++) {
            Screens.settle(activity);
            Activity next = Screens.next(activity);
            if (next == null) {
                break;
            }
            activity = next;
        }
        if (activity == null) {
            System.out.println("The app hands the link on to another app.");
            return;
        }
        String login = System.getProperty("login", "");
        // Sign-in runs only on MainActivity, where the drawer is; any other screen goes straight
        // to the capture.
        if (activity instanceof MainActivity && !login.isEmpty()) {
            // The login user is set before the tap, so the authorization page signs in that
            // account.
            StubServer.start().accounts().setLoginUser(login);
            SignIn.prepareDevice();
            Menu drawer = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
            // performIdentifierAction runs the menu item as a tap would; the activity it starts is
            // the one follow picks up.
            drawer.performIdentifierAction(R.id.actionLogin, 0);
            SignIn.follow(activity);
            if (Boolean.getBoolean("logout")) {
                Screens.settle(activity);
                drawer.performIdentifierAction(R.id.actionLogout, 0);
                // Lets whatever the logout starts run before the drawer opens.
                Screens.next(activity);
            }
            ((DrawerLayout) activity.findViewById(R.id.navDraw)).openDrawer(Gravity.START);
            Screens.settle(activity);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " (target/screen.png):");
        for (String text : Screens.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
