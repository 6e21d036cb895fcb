/*
 * Starts the app the way the launcher would, inside Robolectric, and prints what the first screen
 * shows. The launcher activity is found through the package's launch intent and taken through
 * create and start; the service it asked for is then run by Host, so its binder is registered
 * before the remaining lifecycle steps. A walk over the visible view tree, the prepared options
 * menu and the traffic light's drawable name make up the printout, and the decor view is drawn
 * into a PNG.
 */
package de.rentano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rentano.service.NotifyingService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app as Android does, in Robolectric (the README's start command): the application
 * from the manifest, then the launcher activity, which starts and binds the service. Prints what
 * the screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The watch plug-in is another app on the phone.
        PackageInfo watch = new PackageInfo();
        watch.packageName = "de.rentano.plugin.watch";
        shadowOf(app.getPackageManager()).installPackage(watch);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create().start();
        // The activity asked for the service: the host starts it and hands its binder on.
        Intent started = shadowOf(app).getNextStartedService();
        // Stays null when the activity started no service or another one; the traffic light line
        // then reports the black drawable.
        NotifyingService service = null;
        if (started != null && NotifyingService.class.getName().equals(started.getComponent().getClassName())) {
            service = Host.startService(started).get();
        }
        // Resume and visible run only after the binder is registered, and idling the main looper
        // then runs the work that these steps posted.
        controller.postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  Menu: " + menu.getItem(i).getTitle());
        }
        // The traffic light shows the service's state, or black while no service is bound.
        System.out.println("  Traffic light: " + app.getResources().getResourceEntryName(
                service == null ? R.drawable.traffic_light_black : service.getState()));
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after visible() and the looper idle have laid it out; a
        // width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that prints each visible TextView with text, marking disabled ones; a view
     * that is not visible is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
