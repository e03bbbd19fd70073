/*
 * Keeps one lazily built, process-wide chain of speech substitutions and runs text through each of
 * them in list order, so each substitution sees the output of the ones before it.
 */
package crc.carsapp.modules.tellme.regexes;

import android.content.Context;

import java.util.List;

public class SpeechRegexes {
    private static SpeechRegexes SHARED_INSTANCE;

    public static SpeechRegexes getInstance(Context context) {
        // The check is unsynchronized, and the context from the first call is the one used to load
        // the resource.
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = SpeechRegexesFactory.createSpeechRegexes(context);
        }

        return SHARED_INSTANCE;
    }

    /* package */ SpeechRegexes(List<SpeechRegex> speechRegexes) {
        m_speechRegexes = speechRegexes;
    }

    public String escape(String text) {
        String workingText = text;
        for (SpeechRegex regex : m_speechRegexes) {
            workingText = regex.escape(workingText);
        }

        return workingText;
    }

    private final List<SpeechRegex> m_speechRegexes;
}
