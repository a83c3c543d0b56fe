/*
 * Runs the app under Robolectric to inspect one screen from the command line, and asserts nothing.
 * launch starts the replacement servers and builds MainActivity. It then hands the start intent
 * that MainActivity sent to ShoutService over to the service, optionally taps a drawer entry, and
 * follows one started activity if there is one. settle drains the main looper repeatedly with
 * pauses, so background loads can post their results. print walks the visible view tree and prints
 * each text.
 */
package ch.android.asapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the host does: the replacement servers, AsappApplication, MainActivity, and
 * optionally the drawer position given as -Ddrawer=N (with -Dqualifiers=large for a large screen).
 * Prints the texts on screen and writes target/screen.png.
 * Run with: mvn test -Dtest=AppLauncher [-Ddrawer=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppServer.start();
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // Robolectric only records a startService call and does not run it. The next lines
        // therefore fetch the recorded intent and deliver it to this instance by hand.
        ShoutService shoutService = Host.createShoutService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        shoutService.onStartCommand(started, 0, 1);
        settle();
        String drawer = System.getProperty("drawer");
        if (drawer != null) {
            // A value that is not an integer throws NumberFormatException and ends the run.
            int position = Integer.parseInt(drawer);
            ListView list = (ListView) activity.findViewById(R.id.left_drawer);
            // getChildAt counts only the rows that are laid out, so a position past them gives a
            // null view. performItemClick still reports the position to the listener.
            list.performItemClick(list.getChildAt(position), position, position);
            settle();
        }
        // Follows at most one started activity. If a drawer entry opened its own activity, that
        // activity is built from the recorded intent and settled, and its screen is the one
        // printed and drawn.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }
        View window = activity.getWindow().getDecorView();
        print(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        // Only the most recent toast is reported.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The size is whatever Robolectric laid out for the chosen qualifiers. NATIVE graphics
        // mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void settle() throws InterruptedException {
        // 25 rounds of 200 ms give worker threads about 5 seconds to post to the main looper. The
        // final idle runs whatever arrived during the last pause.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
