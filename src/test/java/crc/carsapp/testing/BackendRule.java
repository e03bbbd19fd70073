package crc.carsapp.testing;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import server.BackendServer;

/**
 * Starts the backend stand-in (stubs/server) in-process on port 8585, the port of the app's
 * *_api_base strings, with stubs/server/sample-data.json, once for the whole test run:
 * {@code @ClassRule public static final BackendRule BACKEND = new BackendRule();} or
 * {@code BackendRule.startOnce()}. The server's threads are daemons and live until the JVM ends;
 * its in-memory changes (feedback, accounts, trips) are shared by the tests that follow.
 */
public class BackendRule extends ExternalResource {
    /** A system property, so that classes loaded again by each Robolectric sandbox see it too. */
    private static final String STARTED_PROPERTY = "carsapp.backend.started";
    /** The running server's DataStore, for tests that change the stand-in's data (by reflection: its class is the first sandbox's). */
    public static final String STORE_PROPERTY = "carsapp.backend.store";

    @Override
    protected void before() throws IOException {
        startOnce();
    }

    /**
     * The synchronized lock covers only this class copy; the system property covers the copies in
     * other sandboxes.
     */
    public static synchronized void startOnce() throws IOException {
        // A property, unlike a static field, is shared by the copies of this class that each
        // sandbox loads.
        if (System.getProperty(STARTED_PROPERTY) != null) {
            return;
        }
        try {
            // Uses put because setProperty accepts only strings, and the store is an object.
            System.getProperties().put(STORE_PROPERTY,
                    BackendServer.start(BackendServer.DEFAULT_PORT, new File(BackendServer.DEFAULT_DATA_FILE)).getStore());
        } catch (BindException e) {
            // Already listening: started by a class loaded in another sandbox of this run.
        }
        // Also set after a BindException, so later callers do not try to bind again.
        System.setProperty(STARTED_PROPERTY, "true");
    }
}
