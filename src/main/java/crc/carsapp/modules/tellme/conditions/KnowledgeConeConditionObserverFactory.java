/*
 * Builds one observer for each condition element in the TellMe knowledge cone XML resource, and
 * all of them share the given executor and listener. Parser and I/O errors are logged and rethrown
 * as IllegalStateException, and the parser is closed in every case.
 */
package crc.carsapp.modules.tellme.conditions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.xmlpull.v1.XmlPullParserException;

public class KnowledgeConeConditionObserverFactory {
    private static final String LOG_TAG = "KnowledgeConeConditionObserverFactory";

    public static List<KnowledgeConeConditionObserver> createConditionObservers(Context context, ScheduledThreadPoolExecutor executor,
                                                                                KnowledgeConeConditionObserverListener listener) {
        Resources res = context.getResources();

        // Get settings
        XmlResourceParser xrp = res.getXml(R.xml.tellme_knowledge_cone_conditions);
        List<KnowledgeConeConditionObserver> observers = new ArrayList<KnowledgeConeConditionObserver>();
        try {
            int eventType;
            while ((eventType = xrp.next()) != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if ("condition".equals(xrp.getName())) {
                        // The parser itself is passed to the constructor while it sits on this
                        // start tag, so the attributes read there are those of the current
                        // condition element.
                        observers.add(new KnowledgeConeConditionObserver(xrp, executor, listener));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            CrcLogger
                .LOG_ERROR(LOG_TAG, "TellMe settings parsing error with the XML parser\n" + e);
            // Rethrowing means the caller gets no partial list: an error partway through the file
            // discards the observers already built.
            throw new IllegalStateException("TellMe settings parsing error", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe settings parsing error with the file IO\n" + e);
            throw new IllegalStateException("TellMe settings parsing error", e);
        } finally {
            xrp.close();
        }

        return observers;
    }
}
