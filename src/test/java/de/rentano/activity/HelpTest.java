package de.rentano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import de.rentano.Host;
import de.rentano.R;
import de.rennovan.android.app.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.phone("0");
        Host.startService(null);
    }

    /**
     * Feeds a link to the WebViewClient the activity installed, as a tap would, so the activity's
     * own link handling decides what loads.
     */
    private static void follow(WebView view, String link) {
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
    }

    @Test
    public void helpEntryOpensItsPageAndLinksNavigateWithHistory() {
        PreferencesActivityBluetoothOn settings = Robolectric.buildActivity(PreferencesActivityBluetoothOn.class).setup().get();
        assertTrue(shadowOf(settings).clickMenuItem(R.id.help));
        Intent intent = shadowOf(settings).getNextStartedActivity();

        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        HelpActivity help = controller.get();
        WebView view = help.findViewById(R.id.webView);
        assertEquals("file:///android_asset/help/en/settings-bluetooth-on.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("Settings Bluetooth On", help.getTitle().toString());

        follow(view, "help://settings.html");
        assertEquals("file:///android_asset/help/en/settings.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("Settings", help.getTitle().toString());
        // Turning the phone recreates the screen on the same page.
        help = controller.recreate().get();
        view = help.findViewById(R.id.webView);
        assertEquals("file:///android_asset/help/en/settings.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("Settings", help.getTitle().toString());
        // Going back reaches the page from before the recreation, so the history is kept across
        // it.
        follow(view, "help://history.go(-1)");
        assertEquals("file:///android_asset/help/en/settings-bluetooth-on.html", shadowOf(view).getLastLoadedUrl());
        // A link can name the title; a parameter whose name ends the same way is not it.
        follow(view, "help://settings.html?subtitle=Sub&title=Own");
        assertEquals("Own", help.getTitle().toString());
    }

    @Test
    public void helpEntryOnlyWhereAPageExists() {
        // The timer list has no help page, so its options menu gets no help item.
        TimerListActivity timers = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(timers);
        timers.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.help));
    }

    @Test
    public void appLinkInTheWelcomeDialogOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        follow(ShadowDialog.getLatestDialog().findViewById(R.id.webView), "app://rentano.de/preferences");
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
