/*
 * Starts the local app server, makes ACRA handle an exception, and checks two things: the server
 * receives a JSON report whose stack trace begins with that exception, and the crash toast text is
 * shown.
 */
package ch.android.asapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashShowsToastAndPutsItsJsonReport() throws Exception {
        AppServer.start();
        // Stores how many reports the server already holds, so the new report is found at that
        // index even if earlier reports exist.
        int sent = AppServer.reports().size();
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash under test"));
        assertTrue(Host.await(() -> AppServer.reports().size() > sent));
        JSONObject report = new JSONObject(AppServer.reports().get(sent));
        assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: crash under test"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
    }
}
