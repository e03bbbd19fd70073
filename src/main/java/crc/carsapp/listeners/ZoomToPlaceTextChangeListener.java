/*
 * This text watcher ties a text field to a GooglePlacesSearchResultsCollection. Each change of the
 * text starts a new fetch of that collection, and the collection's listeners show the predictions.
 */
package crc.carsapp.listeners;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import crc.carsapp.collections.GooglePlacesSearchResultsCollection;

/**
 * Asks for place predictions of the text typed so far, on every change of a non-empty text.
 */
public class ZoomToPlaceTextChangeListener implements TextWatcher
{
    private final Context m_context;
    private final GooglePlacesSearchResultsCollection m_collection;

    public ZoomToPlaceTextChangeListener(Context context, GooglePlacesSearchResultsCollection collection)
    {
        m_context = context;
        m_collection = collection;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Trimming means a text of only spaces, such as "  ", asks for nothing, and " a" asks the
        // same as "a".
        String text = s.toString().trim();
        if (!text.isEmpty())
        {
            m_collection.fetch(m_context, text);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
