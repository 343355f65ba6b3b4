/*
 * Checks the first launch of MainActivity: Firebase is initialised, night mode follows the system,
 * the tab titles match the data, and the toolbar's menu button opens the drawer. The expected tabs
 * are built from the server's category list, so the test keeps up with the data. closeAll after
 * each test closes the screens Screens opened, leaving the next test a clean start.
 */
package cz.dornetix.auto;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the app starts (App.onCreate, then the launcher) to toolbar, drawer and tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void startShowsToolbarDrawerAndOneTabPerVisibleCategory() {
        MainActivity main = Screens.main();
        assertFalse(FirebaseApp.getApps(Screens.app()).isEmpty());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        // The home tab comes first, then the category names in the server's order.
        List<String> expected = new ArrayList<>(List.of(main.getString(R.string.tab_home)));
        for (Map<String, Object> category : StubServer.start().data().categories()) {
            // A category is hidden only when its value equals the Long 1; a missing, null or 0
            // value keeps its tab.
            if (!Long.valueOf(1).equals(category.get("hidden"))) {
                expected.add((String) category.get("name"));
            }
        }
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a null tab text into "null", so the comparison fails instead of
            // throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(expected, titles);

        ArrayList<View> menuButton = new ArrayList<>();
        // The menu button has no text, so it is found by its content description.
        main.findViewById(R.id.toolbar).findViewsWithText(menuButton,
                main.getString(R.string.a11y_open_menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Screens.tap(menuButton.get(0));
        DrawerLayout drawerLayout = main.findViewById(R.id.navDraw);
        // Advances 1000 ms of frames so the drawer animation can finish before isDrawerOpen is
        // read.
        Screens.frames(drawerLayout, 1000);
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // A signed-out user sees sign-in and no sign-out.
        assertTrue(drawer.getMenu().findItem(R.id.actionLogin).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.actionLogout).isVisible());
    }
}
