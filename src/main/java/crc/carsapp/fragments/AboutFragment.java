/*
 * Shows the about screen: a web view filled from a raw HTML resource chosen by the hosting
 * AboutActivity, with the {{version}} and {{year}} placeholders replaced before loading. Links go
 * through ExternalLinkWebViewClient, and the custom back action hands control back to the
 * AboutActivity.
 */
package crc.carsapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import crc.apikit.InputStreamHelper;
import crc.carsapp.R;
import crc.carsapp.activities.AboutActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ExternalLinkWebViewClient;
import crc.uikit.CustomBackButtonFragment;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutFragment extends CustomBackButtonFragment
{
	private static final String LOG_TAG = AboutFragment.class.getSimpleName();

	public static AboutFragment newInstance()
	{
		AboutFragment fragment = new AboutFragment();
		// Retained across configuration changes, so the same instance survives activity
		// recreation.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_view = inflater.inflate(R.layout.about, container, false);
		setupFragment(getResources().getString(R.string.about_activity_title_without_your511));

		WebView webView = (WebView) m_view.findViewById(R.id.about_webview);
		webView.setWebViewClient(new ExternalLinkWebViewClient(this));
		// Loads the HTML after substitution, or the plain fallback sentence if reading the
		// resource failed.
		webView.loadData(getHtml(), "text/html", "utf-8");

		return m_view;
	}

	private String getHtml()
	{
		final int aboutHtmlResourceId = AboutActivity.getAboutHtmlResourceId(getActivity());

		final InputStream inputStream = getResources().openRawResource(aboutHtmlResourceId);

		// Stays the result when reading the resource throws IOException, since ret is only
		// replaced after a successful read.
		String ret = "Unable to load the about information. Please try again later.";
		try
		{
			ret = InputStreamHelper.getStringFromInputStream(inputStream);
			ret = ret.replace("{{version}}", AppModuleConfigurator.getVersion(true, getActivity()));

			// Locale.US keeps the year in Western digits whatever the device locale, and the year
			// is taken from the clock each time the view is created.
			final String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
			ret = ret.replace("{{year}}", year);
		}
		catch (IOException e)
		{
			// Fall back to the default message
		}

		return ret;
	}

	@Override
	public void goBack()
	{
		// The cast requires an AboutActivity as host; any other host throws ClassCastException.
		AboutActivity aboutActivity = (AboutActivity) getActivity();
		aboutActivity.onActivityResult(0, 0, null);
	}
}
