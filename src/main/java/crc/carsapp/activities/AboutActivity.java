package crc.carsapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import crc.carsapp.R;
import crc.carsapp.fragments.AboutFragment;

/**
 * The about page: the app's version, year and links, from a raw HTML page.
 */
public class AboutActivity extends BaseActivity
{
    private static final String ABOUT_FRAGMENT_TAG = "AboutFragment";

    /**
     * @return true when the app shows an about page
     */
    public static boolean canDisplayAboutActivity(Context context)
    {
        return context.getResources().getBoolean(R.bool.about_enabled);
    }

    /**
     * @return the raw HTML page that the screen in this context shows
     */
    public static int getAboutHtmlResourceId(Context context)
    {
        // AboutYour511Activity extends this class and reuses onCreate; the subclass check must
        // stay ahead of the default page.
        if (context instanceof AboutYour511Activity)
        {
            return R.raw.about_your511;
        }
        return R.raw.about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // After recreation the fragment manager restores the fragment by tag; adding another would
        // stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(ABOUT_FRAGMENT_TAG) == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.about_fragment_container, AboutFragment.newInstance(), ABOUT_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * The about fragment hands its back button here; the page closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes whatever the request or result code.
        finish();
    }
}
