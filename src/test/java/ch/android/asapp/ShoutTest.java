/*
 * Tests the chat. ShoutActivity logs in against the local app server, shows the history newest
 * first, and sends and logs out. ShoutService polls the server on one background thread and
 * notifies about other users' messages. The helpers start the service before the activity, type
 * into fields, and read the latest alert and the message list. The running helper counts threads
 * by their stacks, so tests can check that polling threads start and stop.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import appserver.AppServer;
import ch.android.asapp.model.Message;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShoutTest {

    /**
     * Creates, binds and starts the service before building the activity, so the activity finds
     * the binder when it binds.
     */
    private static ShoutActivity start() {
        AppServer.start();
        Host.createShoutService().onStartCommand(null, 0, 1);
        return Robolectric.buildActivity(ShoutActivity.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void login(Activity activity, String password) {
        type(activity, R.id.username, "anna");
        type(activity, R.id.password, password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Yields null while no alert dialog has been shown.
     */
    private static String alert() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog == null ? null : String.valueOf(dialog.getMessage());
    }

    /**
     * Yields null when the current layout has no message list, which the tests use to tell the
     * login screen from the chat.
     */
    private static ListAdapter rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.messages);
        return list == null ? null : list.getAdapter();
    }

    private static Message top(Activity activity) {
        return (Message) rows(activity).getItem(0);
    }

    /** Counts the live threads, started since the snapshot, whose run method belongs to the named class. */
    private static long running(Set<Thread> before, String className) {
        // Counts a thread only if it is missing from the snapshot and some frame is a run method
        // of a class whose name starts with the prefix, so nested classes of that class count too.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(className)
                        && frame.getMethodName().equals("run"))).count();
    }

    private static void loginAndAwaitHistory(Activity activity) throws Exception {
        login(activity, "alpine123");
        // Login counts as done only once at least three history rows are shown.
        assertTrue(Host.await(() -> rows(activity) != null && rows(activity).getCount() >= 3));
    }

    @Test
    public void loginChatSendAndLogout() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ShoutActivity activity = start();
        // A blank password gives the required-fields alert at once. A wrong password is checked by
        // the server, so its alert is awaited, and no message list appears.
        login(activity, " ");
        assertEquals("All fields are required", alert());
        login(activity, "wrong");
        assertTrue(Host.await(() -> "Username/Password is incorrect".equals(alert())));
        assertNull(rows(activity));

        loginAndAwaitHistory(activity);
        ListAdapter rows = rows(activity);
        boolean snow = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Message message = (Message) rows.getItem(i);
            // Ids fall from row to row, so the newest message is on top. The loop also checks that
            // a message containing an ampersand arrives unchanged.
            assertTrue(i == 0 || message.getId() < ((Message) rows.getItem(i - 1)).getId());
            snow |= message.getMessage().equals("Snow in Davos & Arosa today!");
        }
        assertTrue(snow);

        type(activity, R.id.message, "Grüezi & Raclette tonight");
        activity.findViewById(R.id.btnAddMessage).performClick();
        // A sent message with non-ASCII letters and an ampersand reaches the top row unchanged and
        // is credited to the logged-in user.
        assertTrue(Host.await(() -> top(activity).getMessage().equals("Grüezi & Raclette tonight")));
        assertEquals("anna", top(activity).getUsername());
        // A second ShoutActivity started while logged in opens straight to the list and is then
        // torn down.
        ActivityController<ShoutActivity> other = Robolectric.buildActivity(ShoutActivity.class).setup();
        assertNotNull(rows(other.get()));
        other.pause().stop().destroy();

        activity.findViewById(R.id.btnLogout).performClick();
        assertNull(rows(activity));
        assertNotNull(activity.findViewById(R.id.btnLogin));
        // After logout the login button is back, and every thread started from the chat fragment's
        // classes must end.
        assertTrue(Host.await(() -> running(before, "ch.android.asapp.fragments.ShoutSectionFragment") == 0));
    }

    @Test
    public void otherUsersMessageNotifiesAndOpensTheChat() throws Exception {
        ShoutActivity activity = start();
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        loginAndAwaitHistory(activity);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        int shown = rows(activity).getCount();
        // polled is the number of messages the service returns from id 0. The loop waits up to 10
        // s, in 100 ms steps, until the new message adds to that count.
        int polled = activity.getShoutService().pullMessages(0L).size();
        AppServer.addMessage("beat", "Anyone up for skiing?");
        for (int i = 0; i < 100 && activity.getShoutService().pullMessages(0L).size() == polled; i++) {
            Thread.sleep(100);
        }
        // Even a second later, another user's message leaves the row count unchanged. It does
        // raise notification 1 with the launcher icon and a 500 ms vibration.
        Thread.sleep(1000);
        assertEquals(shown, rows(activity).getCount());
        assertTrue(Host.await(() -> shadowOf(nm).getNotification(1) != null));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(R.drawable.ic_launcher, n.icon);
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The notification opens MainActivity with the FROM_NOTIFICATION extra set, and a start
        // with that intent goes on to ShoutActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.FROM_NOTIFICATION, false));

        // A message from the logged-in user appears on top of the list and raises no notification.
        nm.cancelAll();
        AppServer.addMessage("anna", "Me, after work");
        assertTrue(Host.await(() -> top(activity).getMessage().equals("Me, after work")));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(ShoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceStartedTwicePollsInOneThreadUntilDestroyed() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Two start commands on one service must give exactly one polling thread, still one after
        // 300 ms, and destroying the service must end it.
        ServiceController<ShoutService> service = Robolectric.buildService(ShoutService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertTrue(Host.await(() -> running(before, "ch.android.asapp.ShoutService") > 0));
        Thread.sleep(300);
        assertEquals(1, running(before, "ch.android.asapp.ShoutService"));
        service.destroy();
        assertTrue(Host.await(() -> running(before, "ch.android.asapp.ShoutService") == 0));
    }
}
