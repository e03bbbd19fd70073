/*
 * Hosts a ViewPager for TellMe driver mode. The first page is instructions, and each later page
 * shows one event announced by the TellMe service binder. The binder can arrive after the view
 * exists, and setting it or calling reload makes the adapter recount and rebuild its pages. The
 * previous and next buttons step through the pages and hide at either end. The map and close
 * buttons finish the hosting activity with result codes 102 and 101. The page-change listener
 * records the selected page so that reload can return to it.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import crc.carsapp.R;
import crc.carsapp.adapters.AbstractAlbumPagerAdapter;
import crc.carsapp.fragments.AlbumItemFragment;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.util.AppModuleConfigurator;

/**
 * A Fragment containing a ViewPager to swipe through and control TellMe
 */
public class TellMeDriverModeSwipeFragment extends Fragment {

    private ViewPager m_viewPager;
    private ImageView m_previousButton;
    private ImageView m_nextButton;
    /**
     * Null until setTellMeServiceBinder is called. The adapter's count and pages depend on it.
     */
    TellMeSessionService.TellMeServiceBinder m_tellMeServiceBinder;
    /**
     * The last selected page, restored by reload after the page list changes.
     */
    private int m_currentPage;

    public void setTellMeServiceBinder(TellMeSessionService.TellMeServiceBinder serviceBinder) {

        m_tellMeServiceBinder = serviceBinder;

        // Make sure the view pager gets updated with service fragments
        if (m_viewPager != null) {
            // The pager is null until onCreateView has run. An adapter created after this reads
            // the binder directly, so no refresh is needed in that case.
            m_viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is retained across configuration changes, so the binder and the saved page
        // survive when the activity is recreated.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.tellme_album, container, false);

        // Set up the ViewPager with the sections adapter
        m_viewPager = (ViewPager) layout.findViewById(R.id.album_view_pager);
        // The adapter is an inner class, so getCount and getItem read m_tellMeServiceBinder at the
        // moment they are called.
        TellMeDriverModeSwipePagerAdapter pagerAdapter = new TellMeDriverModeSwipePagerAdapter(getFragmentManager());
        m_viewPager.setAdapter(pagerAdapter);

        m_viewPager.addOnPageChangeListener(new OnScrollListener());

        Button mapButton = (Button) layout.findViewById(R.id.tellme_album_map_btn);
        // The map button is left as the layout defines it unless the configuration enables it.
        // Result 102 lets the caller tell a map exit apart from a close (101).
        if (AppModuleConfigurator.showMapInTellMeDriverMode(getActivity())) {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().setResult(102);
                    getActivity().finish();
                }
            });
        }

        // Add functionality for close button
        Button closeButton = (Button) layout.findViewById(R.id.album_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set result and finish activity
                getActivity().setResult(101);
                getActivity().finish();
            }
        });

        // Get and configure scroll buttons
        m_previousButton = (ImageView) layout.findViewById(R.id.album_previous_btn);
        m_previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int currentItem = m_viewPager.getCurrentItem();
                // Stops at the instruction page at index 0. The next button does the same against
                // the count minus one.
                if (currentItem > 0) {
                    m_viewPager.setCurrentItem(currentItem - 1);
                }
            }
        });

        m_nextButton = (ImageView) layout.findViewById(R.id.album_next_btn);
        m_nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int currentItem = m_viewPager.getCurrentItem();
                if (currentItem < (m_viewPager.getAdapter().getCount() - 1)) {
                    m_viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        // Removes the scroll listener, which holds a reference back to this fragment.
        m_viewPager.clearOnPageChangeListeners();
        super.onDestroy();
    }

    /**
     * Callable to change the list of fragments of the view pager
     */
    public void reload() {

        // Does nothing without a view, because the pager belongs to the view.
        if (getView() != null) {
            m_viewPager.getAdapter().notifyDataSetChanged();
            // Jumps to the saved page without animation.
            m_viewPager.setCurrentItem(m_currentPage, false);
            // The page count may have changed even when the page did not, so the button visibility
            // is recomputed here.
            setScrollButtonVisibility();
        }
    }

    /**
     * Shows/hides the scroll buttons depending on the current selected page in the view pager
     */
    private void setScrollButtonVisibility() {

        int currentItem = m_viewPager.getCurrentItem();

        // Each button shares a frame with its word, so the frame shows or hides both.
        if (currentItem == 0) {
            ((View) m_previousButton.getParent()).setVisibility(View.INVISIBLE);
        } else {
            ((View) m_previousButton.getParent()).setVisibility(View.VISIBLE);
        }

        // With only the instruction page, the count is 1, so both buttons hide at item 0.
        if (currentItem >= (m_viewPager.getAdapter().getCount() - 1)) {
            ((View) m_nextButton.getParent()).setVisibility(View.INVISIBLE);
        } else {
            ((View) m_nextButton.getParent()).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns the current TellMeServiceBinder instance
     *
     * @return a TellMeServiceBinder instance
     */
    public TellMeSessionService.TellMeServiceBinder getTellMeServiceBinder() {
        return m_tellMeServiceBinder;
    }

    private class TellMeDriverModeSwipePagerAdapter extends AbstractAlbumPagerAdapter {

        public TellMeDriverModeSwipePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            // The first fragment is a static instruction fragment.
            if (position == 0) {
                return new TellMeDriverModeInstructionsFragment();
            } else {
                // Page n shows announced feature n-1. For example, position 3 shows the third
                // feature. Positions above 0 exist only when getCount saw a non-null binder.
                return TellMeDriverModeSwipePageFragment.newInstance(m_tellMeServiceBinder.getAnnouncedEventMapFeatures().get(position - 1));
            }
        }

        @Override
        public int getCount() {
            if (m_tellMeServiceBinder == null) {
                return 1; // 1 for the instruction page
            } else {
                // Example: three announced features give four pages.
                return 1 + m_tellMeServiceBinder.getAnnouncedEventMapFeatures().size(); // 1 for the instruction page
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Both page types extend AlbumItemFragment, so this cast holds for every position.
            m_registeredFragments.put(position, (AlbumItemFragment) item);
            return item;
        }
    }

    private class OnScrollListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            // Keeps the button visibility in step with swipes and button taps, and stores the page
            // for reload.
            setScrollButtonVisibility();
            m_currentPage = position;
        }

    }

}
