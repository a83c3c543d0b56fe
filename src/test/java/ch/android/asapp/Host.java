package ch.android.asapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part that Robolectric leaves to the tests: creating ShoutService, and waiting. */
final class Host {

    private Host() {
    }

    /** Creates ShoutService and hands its binder to whoever binds it. */
    static ShoutService createShoutService() {
        ShoutService service = Robolectric.buildService(ShoutService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ShoutService.class), service.onBind(null));
        return service;
    }

    static MainActivity startMain() {
        createShoutService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer row and switches the section before the looper runs anything queued earlier. */
    static void openSection(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until the condition holds (at most 15 s). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
