package crc.carsapp.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;

/**
 * Opens the links of a page shown in a web view in the browser instead of in the web view.
 */
public class ExternalLinkWebViewClient extends WebViewClient
{
    private static final String LOG_TAG = "ExternalLinkWebViewClient";

    private final Fragment m_fragment;

    public ExternalLinkWebViewClient(Fragment fragment)
    {
        m_fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        try
        {
            m_fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
            // No app handles the link's scheme; the tap then does nothing beyond this log.
            CrcLogger.LOG_ERROR(LOG_TAG, "No activity found to open " + url);
        }
        // Returning true keeps the web view from loading the URL itself, even when no app could
        // open it.
        return true;
    }
}
