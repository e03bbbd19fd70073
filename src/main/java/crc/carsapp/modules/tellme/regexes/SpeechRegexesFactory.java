/*
 * Builds the shared substitution chain by walking the tellme_speech_regexes XML resource with a
 * pull parser, creating one entry per regex start tag in document order. Parse or read failures
 * are logged and rethrown as IllegalStateException, so no partial chain is returned. The parser is
 * closed on both success and failure.
 */
package crc.carsapp.modules.tellme.regexes;

import android.content.Context;
import android.content.res.XmlResourceParser;

import crc.apikit.CrcLogger;
import crc.carsapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SpeechRegexesFactory {
    private static final String LOG_TAG = "SpeechRegexFactory";

    public static SpeechRegexes createSpeechRegexes(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.tellme_speech_regexes);

        List<SpeechRegex> regexes = new ArrayList<>();
        try {
            for (int eventType; (eventType = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("regex".equals(parser.getName())) {
                        // The parser itself serves as the AttributeSet, so the entry must read its
                        // attributes now, while the parser is positioned on this start tag.
                        regexes.add(new SpeechRegex(parser));
                    }
                }
            }
        } catch (XmlPullParserException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe regexes parsing error with the xml parser\n" + e);
            throw new IllegalStateException("TellMe regexes parsing error", e);
        } catch (IOException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "TellMe regexes parsing error with file IO\n" + e);
            throw new IllegalStateException("TellMe regexes parsing error", e);
        } finally {
            parser.close();
        }

        return new SpeechRegexes(regexes);
    }
}
