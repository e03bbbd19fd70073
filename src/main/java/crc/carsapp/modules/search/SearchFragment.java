package crc.carsapp.modules.search;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.BaseFragment;

/**
 * The fragment the user sees when they first ask to search. It lets them pick what they want to do in order to search.
 * 
 */
public class SearchFragment extends BaseFragment
{
    /**
     * Factory method. Always use this.
     */
    public static SearchFragment newInstance()
    {
        SearchFragment fragment = new SearchFragment();
        // Retaining the instance keeps this fragment object alive across rotation.
        fragment.setRetainInstance(true);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.search_fragment, container, false); 
        
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        
        // The close button essentially calls 'done' and results in the activity's callback to onActivityResult
        // being called and nothing else happens.
        Button closeButton = (Button) m_view.findViewById(R.id.search_close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SearchActivity searchActivity = (SearchActivity) getActivity();
                searchActivity.onActivityResult(SearchActivity.SearchActivityRequestCode.SEARCH_FRAGMENT.getValue(), Activity.RESULT_CANCELED, null);
            }
        });
        
        // The pick a route button is only shown if Your511 is enabled.
        Button pickARouteButton = (Button) m_view.findViewById(R.id.search_pick_route_button);

        // Pick a route and choose roadway are exclusive: exactly one of the two buttons is shown,
        // depending on the same flag.
        if (AppModuleConfigurator.isYour511Enabled(getActivity()))
        {
            pickARouteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SearchActivity searchActivity = (SearchActivity) getActivity();
                    searchActivity.onSearchActivityAction(SearchActivity.SearchActivityRequestCode.PICK_A_ROUTE);
                }
            });
        }
        else
        {
            // The button is hidden with GONE, not INVISIBLE, so it takes no space in the layout.
            pickARouteButton.setVisibility(View.GONE);
        }
        
        // Pick a zoom to place button
        Button zoomToPlaceButton = (Button) m_view.findViewById(R.id.search_zoom_to_place_button);
        zoomToPlaceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchActivity searchActivity = (SearchActivity) getActivity();
                searchActivity.onSearchActivityAction(SearchActivity.SearchActivityRequestCode.ZOOM_TO_PLACE);
            }
        });
        
        // Pick a zoom to roadway button. It's only active and visible if Your511 (Pick A Route) is not enabled.
        Button zoomToRoadwayButton = (Button) m_view.findViewById(R.id.search_choose_roadway_button);
        
        if (AppModuleConfigurator.isYour511Enabled(getActivity()) == false)
        {
            zoomToRoadwayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Start up the choose roadway fragment
                    SearchActivity searchActivity = (SearchActivity) getActivity();
                    searchActivity.onSearchActivityAction(SearchActivity.SearchActivityRequestCode.CHOOSE_ROADWAY);
                }
            });
        }
        else
        {
            zoomToRoadwayButton.setVisibility(View.GONE);
        }
        
        return m_view;
    }
}
