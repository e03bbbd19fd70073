/*
 * Runs EventReportCollection fetches against a JDK HttpServer on a free local port, whose answer
 * depends on how the path starts: /tgevents/ gets two reports, /wrong/ gets a JSON array of
 * numbers, /missing/ gets a 404, and anything else gets plain text. Each fetch points the shared
 * EventReportsController at that server, then spins the Robolectric main looper until the Recorder
 * listener is called. It also checks that the call arrived on the main looper. The controller's
 * previous URL is saved before each test and restored after it. The last test checks CrcLogger's
 * masking of log lines through ShadowLog.
 */
package crc.apikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.collections.EventReportCollection;
import crc.eventreportskit.models.EventReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The fetch pipeline as the event layers use it: EventReportCollection GETs its feed over HTTP
 * from a small local endpoint, and the listener hears of it on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchPipelineTest
{
    /**
     * The JSON is written with single quotes and turned into real JSON by the replace. e2 comes
     * before e1 and carries an extra key, so the test covers both an unknown key and ordering done
     * by the collection rather than by the feed.
     */
    private static final String REPORTS = ("[{'id':'e2','location':{'routeDesignator':'I-225','primaryPoint':{'linearReference':3}},"
            + "'eventDescription':{'descriptionHeader':'Crash on I-225'},'futureField':1},"
            + "{'id':'e1','location':{'routeDesignator':'I-25','primaryPoint':{'linearReference':7}},"
            + "'eventDescription':{'descriptionHeader':'Roadwork on I-25'}}]").replace('\'', '"');

    private HttpServer m_server;
    private String m_previousURL;
    /**
     * This is volatile because the server's handler thread writes it and the test thread reads it
     * after the listener has fired.
     */
    private volatile String m_query;
    private final Context m_context = RuntimeEnvironment.getApplication();

    /**
     * Records whichever callback arrives, its payload, and the looper it ran on. called is the
     * flag the wait loop polls.
     */
    private final class Recorder implements Fetchable.FetchableListener
    {
        Object data;
        Integer errorCode;
        boolean called;
        Looper looper;

        @Override
        public void onFetchableUpdate(Fetchable fetchable, Object data)
        {
            this.data = data;
            record();
        }

        @Override
        public void onFetchableFailure(Fetchable fetchable, int errorCode)
        {
            this.errorCode = errorCode;
            record();
        }

        private void record()
        {
            looper = Looper.myLooper();
            called = true;
        }
    }

    @Before
    public void startServer() throws Exception
    {
        m_previousURL = EventReportsController.getSharedInstance().getURL();
        // Port 0 lets the system pick a free port; fetchFrom reads the actual port back through
        // getAddress.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            m_query = exchange.getRequestURI().getRawQuery();
            byte[] body = (path.startsWith("/tgevents/") ? REPORTS : path.startsWith("/wrong/") ? "[1,2]" : "not here")
                    .getBytes(StandardCharsets.UTF_8);
            // Status and body are chosen separately. /missing/ gets 404 with the plain body, and
            // /wrong/ gets 200 with JSON that holds numbers instead of report objects.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        m_server.start();
    }

    @After
    public void stopServer()
    {
        m_server.stop(0);
        // The controller is app-wide: later tests in this sandbox reach the stand-in through it.
        EventReportsController.getSharedInstance().setURL(m_previousURL);
    }

    private Recorder fetchFrom(String service, EventReportCollection collection) throws Exception
    {
        // The service name becomes the first path segment, which selects the server's answer.
        EventReportsController.getSharedInstance().setURL("http://127.0.0.1:" + m_server.getAddress().getPort() + "/" + service);
        Recorder recorder = new Recorder();
        collection.addListener(recorder);
        EventReportCollection.FetchParamsBuilder builder = new EventReportCollection.FetchParamsBuilder();
        builder.setEventClassifications(Arrays.asList("incidents", "roadwork"));
        builder.setSouthwest(44.8, -93.45).setNortheast(45.1, -93.05);
        collection.fetch(m_context, builder.toMap());
        // Under Robolectric, the main looper runs queued work only when idled here. The loop keeps
        // idling, with short sleeps to let the fetch progress, until the listener is called or 10
        // seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!recorder.called && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("the listener was called", recorder.called);
        assertSame(Looper.getMainLooper(), recorder.looper);
        return recorder;
    }

    @Test
    public void reportsReachTheListenerOnTheMainLooperSortedByRoute() throws Exception
    {
        EventReportCollection collection = new EventReportCollection();
        Recorder recorder = fetchFrom("tgevents", collection);

        assertNull(recorder.errorCode);
        // The query is URL-decoded first so commas and brackets compare literally. The bounds come
        // out as west, south, east, north: southwest (44.8, -93.45) and northeast (45.1, -93.05)
        // give [-93.45,44.8,-93.05,45.1].
        List<String> query = Arrays.asList(URLDecoder.decode(m_query, "UTF-8").split("&"));
        assertTrue(query.toString(), query.containsAll(Arrays.asList("eventClassifications=incidents,roadwork",
                "bounds=[-93.45,44.8,-93.05,45.1]", "maxBeginDateOffset=0")));
        List<EventReport> models = ((CollectionUpdateData<EventReport>) recorder.data).getNewModels();
        assertEquals(2, models.size());
        // route numbers compare by value: I-25 before I-225
        assertEquals("Roadwork on I-25", models.get(0).getDescriptionHeader());
        assertEquals("Crash on I-225", models.get(1).getDescriptionHeader());
        assertEquals(models, collection.getAllModels());
    }

    @Test
    public void notFoundAndWrongBodyReachOnFetchableFailure() throws Exception
    {
        EventReportCollection collection = new EventReportCollection();
        Recorder missing = fetchFrom("missing", collection);
        assertEquals(Integer.valueOf(404), missing.errorCode);

        // Removing the first recorder means the second fetch reports only to the new one.
        collection.removeListener(missing);
        Recorder wrong = fetchFrom("wrong", collection);
        // A 200 response whose body does not read as reports still ends in onFetchableFailure. It
        // carries ApiError.UNEXPECTED_RESPONSE_CODE instead of an HTTP status.
        assertEquals(Integer.valueOf(ApiError.UNEXPECTED_RESPONSE_CODE), wrong.errorCode);
        assertTrue("failed fetches leave the models as they were", collection.getAllModels().isEmpty());
    }

    @Test
    public void blacklistedUrlPartsAreMaskedInTheLog()
    {
        ShadowLog.clear();
        // The expected log line keeps the URL up to and including the first "/accounts".
        // Everything after that, the query included, is replaced by ***.
        CrcLogger.setBlackList(new java.util.ArrayList<>(Arrays.asList("/accounts", "password")));
        CrcLogger.LOG_INFO("NetworkingHelper", "POST http://localhost:8585/tgpublicaccounts/accounts/login?password=secret");
        String logged = ShadowLog.getLogsForTag("NetworkingHelper").get(0).msg;
        assertEquals("POST http://localhost:8585/tgpublicaccounts/accounts***", logged);
        // Resetting the list afterwards keeps masking out of the other tests, since the list is
        // set through a static call.
        CrcLogger.setBlackList(null);
    }
}
