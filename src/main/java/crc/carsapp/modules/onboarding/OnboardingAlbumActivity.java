package crc.carsapp.modules.onboarding;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;

import java.util.List;

/**
 * Displays the onboarding album with pagination. Relies on {@link OnboardingStepFragment} for display of sections.
 */
public class OnboardingAlbumActivity extends FragmentActivity
{
    /**
     * One dot per page, indexed like the pager positions.
     */
    private TextView[] m_dots;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // to hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        setContentView(R.layout.onboarding_album);

        // Set up an adapter that will hold a collection of fragments for the pages
        ViewPager viewPager = (ViewPager) findViewById(R.id.onboarding_album_view_pager);
        OnboardingViewPagerAdapter onboardingViewPagerAdapter = new OnboardingViewPagerAdapter(
                getSupportFragmentManager(), OnboardingCollection.getSharedInstance (this).getAllSteps());
        viewPager.setAdapter(onboardingViewPagerAdapter);

        // Show the first page
        viewPager.setCurrentItem(0);
        // make a listener that we can use to manage lifecycle and view states
        viewPager.addOnPageChangeListener (new OnOnboardingViewScrollListener (onboardingViewPagerAdapter));

        // Show the dots for the pages in the onboarding step album
        LinearLayout paginationDots = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        int numberOfPages = onboardingViewPagerAdapter.getCount();
        m_dots = new TextView[numberOfPages];
        for (int index = 0; index < m_dots.length; index++)
        {
            m_dots[index] = new TextView(this);
            m_dots[index].setText(Html.fromHtml("&#8226;"));
            m_dots[index].setTextSize(30);
            // make every dot gray to start with
            m_dots[index].setTextColor(getResources().getColor(android.R.color.darker_gray));
            paginationDots.addView(m_dots[index]);
        }
        // make the first dot blue
        m_dots[0].setTextColor(getResources().getColor(R.color.blue));
    }

    // Navigate up when the home button is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Any result from a started activity ends the album
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ends the album and reports EXIT_ONBOARDING, which OnboardingActivity handles as
        // finishing onboarding.
        setResult (OnboardingActivity.OnboardingActivityRequestCode.EXIT_ONBOARDING.getValue());
        finish();
    }

    /**
     * Tracks created fragments by position so the scroll listener can notify the page being hidden
     * and the page being shown.
     */
    private class OnboardingViewPagerAdapter extends FragmentStatePagerAdapter
    {
        private List<OnboardingStep> m_steps;
        /**
         * Only pages whose fragments currently exist are here; destroyItem removes them, so
         * lookups may return null.
         */
        protected final SparseArray<OnboardingStepFragment> m_registeredFragments = new SparseArray<>();

        OnboardingViewPagerAdapter (FragmentManager fragmentManager, List<OnboardingStep> steps)
        {
            super(fragmentManager);
            m_steps = steps;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object)
        {
            this.m_registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public OnboardingStepFragment getRegisteredFragment (int position)
        {
            if (m_registeredFragments.get(position) != null)
            {
                return m_registeredFragments.get(position);
            }
            return null;
        }

        @Override
        public int getCount()
        {
            return m_steps.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return OnboardingStepFragment.newInstance(m_steps.get(position));
        }

        /**
         * super may return a restored fragment rather than one from getItem, so registration
         * happens here to catch both.
         */
        @Override
        public Object instantiateItem (ViewGroup container, int position)
        {
            OnboardingStepFragment step = (OnboardingStepFragment) super.instantiateItem(container, position);
            m_registeredFragments.append (position, step);
            return step;
        }
    }

    private class OnOnboardingViewScrollListener extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * Starts at 0, matching the first page shown in onCreate, so the first swipe hides page 0.
         */
        private int m_selectedIndex;
        private final OnboardingViewPagerAdapter m_pagerAdapter;

        OnOnboardingViewScrollListener(OnboardingViewPagerAdapter pagerAdapter)
        {
            m_pagerAdapter = pagerAdapter;
        }

        @Override
        public void onPageSelected(int selectedIndex)
        {
            // There are two functions for modifying the onboarding view here that are not handled by onShowInAlbum() and onHideInAlbum().
            // In the first we loop through each of the dots and make them gray
            for (int index = 0; index < m_dots.length; index++)
            {
                m_dots[index].setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            // We then make only the dot for the page that we have just selected blue
            m_dots[selectedIndex].setTextColor(getResources().getColor(R.color.blue));

            // Let the onboarding view that is going away know that it is hidden.
            // We can get that onboarding view from our page adapter which is keeping up with all
            // the onboarding views that we have created as the user scrolls through.
            OnboardingStepFragment hiddenStepFragment = m_pagerAdapter.getRegisteredFragment(m_selectedIndex);
            if (hiddenStepFragment != null)
            {
                hiddenStepFragment.onHideInAlbum();
            }
            // Now let the new view selected know that it's showing, if it has been created yet
            OnboardingStepFragment shownStepFragment = m_pagerAdapter.getRegisteredFragment(selectedIndex);
            if (shownStepFragment != null)
            {
                shownStepFragment.onShowInAlbum();
            }
            // Stored after notifying so the next selection knows which page to hide.
            m_selectedIndex = selectedIndex;
        }
    }
}
