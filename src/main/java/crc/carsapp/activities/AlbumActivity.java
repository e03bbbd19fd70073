package crc.carsapp.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import crc.carsapp.R;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;

/**
 * A swipeable album of detail pages, with previous, next and close buttons and one map fragment
 * that the page being shown takes.
 */
public abstract class AlbumActivity extends LocationClientActivity
{
    /**
     * Set up by subclasses in their onCreate; the buttons and getCurrentItemFragment read it.
     */
    protected ViewPager m_viewPager;
    protected SupportMapFragment m_mapFragment;

    private View m_previousButton;
    private View m_nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);

        m_viewPager = (ViewPager) findViewById(R.id.album_view_pager);
        m_previousButton = findViewById(R.id.album_previous_btn);
        m_nextButton = findViewById(R.id.album_next_btn);

        m_previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int currentItem = m_viewPager.getCurrentItem();
                // The first page has index 0, so a press there does nothing.
                if (currentItem > 0)
                {
                    m_viewPager.setCurrentItem(currentItem - 1);
                }
            }
        });
        m_nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PagerAdapter adapter = m_viewPager.getAdapter();
                int currentItem = m_viewPager.getCurrentItem();
                // With no adapter there is no page to go to. An empty adapter gives a limit of -1,
                // which no page index is below.
                if ((adapter != null) && (currentItem < adapter.getCount() - 1))
                {
                    m_viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // This runs after the subclass's onCreate, so the adapter and the first page are in place
        // when the buttons are set.
        super.onPostCreate(savedInstanceState);
        // Subclasses set the adapter and the first page in their onCreate.
        setPreviousAndNextButtonVisibility();
    }

    /**
     * @return the album's map fragment, made on first use with every gesture off
     */
    public SupportMapFragment getMapFragment()
    {
        // Made once and kept. Retaining it keeps the same map across a configuration change
        // instead of building it again.
        if (m_mapFragment == null)
        {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(false);
            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }
        return m_mapFragment;
    }

    /**
     * @return the fragment of the page being shown, or null when it has not been made yet
     */
    public Fragment getCurrentItemFragment()
    {
        // Returns null before the adapter is set or when it is another kind of adapter.
        if ((m_viewPager == null) || !(m_viewPager.getAdapter() instanceof AbstractAlbumPagerAdapter))
        {
            return null;
        }
        return ((AbstractAlbumPagerAdapter) m_viewPager.getAdapter()).getRegisteredFragment(m_viewPager.getCurrentItem());
    }

    /**
     * Hides the previous button on the first page and the next button on the last.
     */
    public void setPreviousAndNextButtonVisibility()
    {
        PagerAdapter adapter = m_viewPager.getAdapter();
        // With no adapter the count is 0, so both buttons end up hidden on page 0.
        int count = (adapter == null) ? 0 : adapter.getCount();
        int currentItem = m_viewPager.getCurrentItem();

        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift
        // between pages.
        m_previousButton.setVisibility(currentItem > 0 ? View.VISIBLE : View.INVISIBLE);
        m_nextButton.setVisibility(currentItem < count - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Closes the album; also the close button's onClick handler.
     */
    public void closeAlbum(View v)
    {
        finish();
    }
}
