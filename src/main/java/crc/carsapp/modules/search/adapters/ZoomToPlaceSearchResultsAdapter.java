package crc.carsapp.modules.search.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import crc.apikit.Fetchable;
import crc.carsapp.collections.GooglePlacesSearchResultsCollection;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The drop-down of place predictions under the waypoint box. The predictions come from the
 * collection, already matched to the text by the place search, so the filter lets them all
 * through; the list is read again whenever the collection is updated.
 */
public class ZoomToPlaceSearchResultsAdapter extends BaseAdapter implements Filterable, Fetchable.FetchableListener
{
    private final Context m_context;
    private final GooglePlacesSearchResultsCollection m_collection;
    private List<GooglePlacePredictionResult> m_predictions = new ArrayList<>();

    public ZoomToPlaceSearchResultsAdapter(Context context, GooglePlacesSearchResultsCollection collection)
    {
        m_context = context;
        m_collection = collection;
        // The collection keeps this adapter as a listener, so every later fetch updates the
        // drop-down.
        m_collection.addListener(this);
    }

    public GooglePlacePredictionResult getPredictionAtIndex(int index)
    {
        return m_predictions.get(index);
    }

    @Override
    public int getCount()
    {
        return m_predictions.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_predictions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) convertView;
        if (view == null)
        {
            view = (TextView) LayoutInflater.from(m_context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        view.setText(m_predictions.get(position).getDescription());
        return view;
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data)
    {
        // A copy, so the collection changing later cannot alter the list between notifications.
        m_predictions = new ArrayList<>(m_collection.getAllModels());
        notifyDataSetChanged();
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        m_predictions = new ArrayList<>();
        // After a failed fetch the drop-down is emptied rather than left with the previous text's
        // predictions.
        notifyDataSetInvalidated();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Runs on a worker thread. Its result is not used, since publishResults reads the
                // collection again.
                List<GooglePlacePredictionResult> predictions = new ArrayList<>(m_collection.getAllModels());
                FilterResults results = new FilterResults();
                results.values = predictions;
                results.count = predictions.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Read again on the main thread: the answer to the text may have come while this
                // filter ran, and the list must not go back to what the collection held before.
                m_predictions = new ArrayList<>(m_collection.getAllModels());
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                // The text placed in the box when a prediction is picked from the drop-down.
                return ((GooglePlacePredictionResult) resultValue).getDescription();
            }
        };
    }
}
