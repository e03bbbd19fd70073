/*
 * Groups rest areas into approaching-rest-area models. The input is copied and sorted by
 * RestArea's natural order, and then consecutive entries with the same mile marker and route
 * designator are put into one model.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApproachingRestAreasFactory {
    public static ApproachingRestAreasCollection createApproachingRestAreasCollection(List<RestArea> restAreas) {
        return new ApproachingRestAreasCollection(createApproachingRestAreasModels(restAreas));
    }

    public static List<ApproachingRestAreasModel> createApproachingRestAreasModels(List<RestArea> restAreas) {
        List<ApproachingRestAreasModel> result = new ArrayList<>();
        List<RestArea> workingList = new ArrayList<>(restAreas);

        // Grouping only merges neighbours, so entries with equal mile marker and route must be
        // adjacent after this sort to share a model.
        Collections.sort(workingList);

        List<RestArea> temporaryList = null;

        // For example, markers 12, 12 and 15 on one route give groups [12, 12] and [15]. Marker 12
        // on a different route starts a separate group.
        int previousMileMarker = Integer.MIN_VALUE;
        String previousRouteDesignator = "";

        for (RestArea current : workingList) {
            if (current.getMileMarker() != previousMileMarker || !current.getRouteDesignator().equals(previousRouteDesignator)) {
                if (temporaryList != null && !temporaryList.isEmpty()) {
                    result.add(new ApproachingRestAreasModel(temporaryList));
                }

                temporaryList = new ArrayList<>();
            }

            if (temporaryList != null) {
                temporaryList.add(current);
            }

            previousMileMarker = current.getMileMarker();
            previousRouteDesignator = current.getRouteDesignator();
        }

        if (temporaryList != null && !temporaryList.isEmpty()) {
            result.add(new ApproachingRestAreasModel(temporaryList));
        }

        return result;
    }
}
