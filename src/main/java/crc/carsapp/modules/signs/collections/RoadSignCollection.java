/*
 * Holds the list of road signs from the sign service and brings it in line with each new fetch.
 * The runnable supplied by getNewBackgroundRunnable diffs the response against m_models by id. It
 * updates matched signs in place, adds new ones, drops missing ones and overlay travel time signs,
 * then posts the added, updated and removed sets through m_mainThreadHandler. Because the fetch
 * edits m_models, the readers here lock on the list itself. getSignsWithDisplayAndInBounds hands
 * out a separate filtered collection.
 */
package crc.carsapp.modules.signs.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.signs.models.json.TGRoadSign;
import crc.eventreportskit.collections.SerialUpdateModelCollection;

import java.util.ArrayList;
import java.util.List;

public class RoadSignCollection extends SerialUpdateModelCollection<RoadSign> {
    private static final String LOG_TAG = "RoadSignCollection";

    /**
     * Used for filtered snapshots, which keep the source URL but are filled from a list rather
     * than a context.
     */
    protected RoadSignCollection(String serviceUrl) {
        super(serviceUrl);
    }

    public RoadSignCollection(Context context) {
        super(context);
    }

    @Override
    public List<RoadSign> getAllModels() {
        // Returns the live list, not a copy; the background fetch edits it in place under its lock.
        return m_models;
    }

    @Override
    public String getURL(Context context) {
        // The endpoint is the configured sign service base plus "/signs".
        return(context.getString(R.string.tgsigns_api_base) + "/signs");
    }

    /**
     * Keeps signs whose status is DISPLAYING_MESSAGE and whose position lies inside bounds. A
     * blank sign inside the bounds, or an active one outside them, is skipped.
     */
    public RoadSignCollection getSignsWithDisplayAndInBounds(LatLngBounds bounds) {
        List<RoadSign> filteredSignList = new ArrayList<>();

        // Copied under the lock so a fetch can't change the list mid-iteration.
        synchronized (m_models) {
            for (RoadSign sign : m_models) {
                if (sign.isActive()) {
                    if (bounds.contains(sign.getLatLng())) {
                        filteredSignList.add(sign);
                    }
                }
            }
        }

        // The new collection holds the same RoadSign objects in its own list, so later in-place
        // updates from a fetch show through it, but later adds and removals do not.
        RoadSignCollection filteredCollection = new RoadSignCollection(m_urlString);
        filteredCollection.m_models.addAll(filteredSignList);

        return filteredCollection;
    }

    /**
     * Linear scan by id under the lock; returns null when no sign matches.
     */
    public RoadSign getSignWithId(String id) {
        synchronized (m_models) {
            for (RoadSign sign : m_models) {
                if (sign.getId().equals(id)) {
                    return sign;
                }
            }
        }

        return null;
    }

    @Override
    protected Runnable getNewBackgroundRunnable(ObjectNode objectNode) {
        // A fresh runnable for each call; the node argument is not used.
        return new FetchRoadSignsRunnable();
    }

    private class FetchRoadSignsRunnable implements Runnable {

        @Override
        public void run() {
                ApiResponseWrapper<TGRoadSign> response = NetworkingHelper.jsonGETRequest(m_urlString, TGRoadSign.class);
                if (response.wasRequestSuccessful()) {
                    ArrayList<TGRoadSign> tgRoadSigns = (ArrayList<TGRoadSign>) response.getObjectArray();
                    if (tgRoadSigns != null) {
                        ArrayList<RoadSign> addedSigns = new ArrayList<>();
                        ArrayList<RoadSign> updatedSigns = new ArrayList<>();
                        // Starts as every current sign, and each sign matched in the response is
                        // taken out, so what remains are signs the server no longer returns. For
                        // example, models {A, B, C} and a response of {A, D} give added {D},
                        // updated {A} and removed {B, C}. An existing sign that has turned into an
                        // overlay also stays here, since the loop skips it before the removal
                        // step.
                        ArrayList<RoadSign> removedSigns = new ArrayList<>(m_models);

                        for (TGRoadSign tgSign : tgRoadSigns) {
                            String id = tgSign.getId();
                            // Reuses the existing instance so fragments and lists already holding
                            // it see the new data after updateWithSign.
                            RoadSign roadSign = getSignWithId(id);
                            boolean isNewSign = roadSign == null;

                            if (isNewSign) {
                                roadSign = new RoadSign();
                            }

                            roadSign.updateWithSign(tgSign);

                            // Overlay travel time signs are not kept, so they are left out of the change sets.
                            if (roadSign.isOverlayType()) {
                                continue;
                            }

                            if (isNewSign) {
                                addedSigns.add(roadSign);
                            } else {
                                updatedSigns.add(roadSign);
                                // RoadSign does not override equals, so this removes the very
                                // instance getSignWithId returned.
                                removedSigns.remove(roadSign);
                            }
                        }

                        // Now lets filter our list on what we get back from the server
                        synchronized (m_models) {
                            // Adding before removing gives old signs minus removed ones plus new
                            // ones: {A, B, C} plus D is {A, B, C, D}, minus {B, C} is {A, D}.
                            m_models.addAll(addedSigns);
                            m_models.removeAll(removedSigns);
                        }

                        // Keep only the signs that are not overlay travel time signs
                        List<RoadSign> filteredModelList = new ArrayList<>();
                        // Overlay travel time signs were already left out of the change sets
                        // above.
                        for (RoadSign sign : m_models) {
                            if (!sign.isOverlayType()) {
                                filteredModelList.add(sign);
                            }
                        }

                        // Edits the same list in place, so code synchronizing on it stays guarded.
                        synchronized (m_models) {
                            m_models.clear();
                            m_models.addAll(filteredModelList);
                        }

                        // The receiver gets the three sets under the keys "add", "update" and
                        // "remove". A what of -1 below marks a failed request, and a null list
                        // sends no message at all.
                        Message msg = new Message();
                        Bundle dataBundle = new Bundle(3);
                        dataBundle.putParcelableArrayList("add", addedSigns);
                        dataBundle.putParcelableArrayList("update", updatedSigns);
                        dataBundle.putParcelableArrayList("remove", removedSigns);
                        msg.setData(dataBundle);
                        m_mainThreadHandler.sendMessage(msg);
                    } else {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Empty list of road signs returned by server");
                    }
                } else {
                    m_mainThreadHandler.sendEmptyMessage(-1);
                }
        }
    }
}
