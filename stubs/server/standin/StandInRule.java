/*
 * Test-side helper for the stand-in server: a JUnit rule that starts a StandInServer before each
 * test and stops it after, and the one place that points the app's server preferences at it.
 */
package standin;

import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class StandInRule extends ExternalResource {

    private static final String[] SERVER_TYPES = {"lb", "api", "cdn", "search", "assets", "community", "notif", "go"};

    private StandInServer server;

    @Override
    protected void before() throws IOException {
        server = new StandInServer().start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Stops the server before the test ends (a test of a server that is down); after() stops it again, harmlessly. */
    public void stop() {
        server.stop();
    }

    public String baseUrl() {
        return server.baseUrl();
    }

    public void route(String prefix, StandInServer.Route route) {
        server.route(prefix, route);
    }

    /** Writes baseUrl as every server preference of the app (<type>_server_pref). */
    public static void pointAppAt(String baseUrl) {
        android.content.SharedPreferences.Editor prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String type : SERVER_TYPES) {
            prefs.putString(type + "_server_pref", baseUrl);
        }
        prefs.commit();
    }
}
