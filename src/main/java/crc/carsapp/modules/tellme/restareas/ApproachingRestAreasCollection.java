/*
 * Holds an ordered, mutable list of approaching rest-area groups that can be filtered by rest-area
 * id and sorted by mile marker. The constructor copies the given list. Filtering swaps in a new
 * list, while sorting reorders the current one in place. As a result, a list obtained from
 * getApproachingRestAreas sees a later sort but not a later filter.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApproachingRestAreasCollection {
    ApproachingRestAreasCollection(List<ApproachingRestAreasModel> restAreas) {
        m_approachingRestAreas = new ArrayList<>(restAreas);
    }

    public List<ApproachingRestAreasModel> getApproachingRestAreas() {
        return m_approachingRestAreas;
    }

    public int size() {
        return m_approachingRestAreas.size();
    }

    /**
     * Drops a whole group if any of its rest areas has an id in the set. For example, with ids
     * {7}, a group of areas 5 and 7 is removed entirely rather than reduced to area 5.
     */
    public void rejectRestAreasWithIds(Set<Integer> restAreaIds) {
        List<ApproachingRestAreasModel> result = new ArrayList<>(m_approachingRestAreas.size());
        for (ApproachingRestAreasModel current : m_approachingRestAreas) {
            boolean reject = false;
            for (RestArea referenceRestArea : current.getRestAreas()) {
                int referenceId = referenceRestArea.getId();

                if (restAreaIds.contains(referenceId)) {
                    reject = true;
                }
            }

            if (!reject) {
                result.add(current);
            }
        }

        m_approachingRestAreas = result;
    }

    /**
     * Ids are gathered into a set, so an id that appears in several groups is returned once.
     */
    public Collection<Integer> allRestAreaIds() {
        Set<Integer> result = new HashSet<>();

        for (ApproachingRestAreasModel current : m_approachingRestAreas) {
            for (RestArea restArea : current.getRestAreas()) {
                result.add(restArea.getId());
            }
        }

        return result;
    }


    public ApproachingRestAreasCollection sort(Comparing comparing) {
        Collections.sort(m_approachingRestAreas, comparing.getComparator());
        return this;
    }

    private List<ApproachingRestAreasModel> m_approachingRestAreas;

    public enum Comparing {
        ASCENDING_MILE_MARKER(new Comparator<ApproachingRestAreasModel>() {
            @Override
            public int compare(ApproachingRestAreasModel lhs, ApproachingRestAreasModel rhs) {
                return compareInt(lhs.getMileMarker(), rhs.getMileMarker());
            }
        }),
        DESCENDING_MILE_MARKER(new Comparator<ApproachingRestAreasModel>() {
            @Override
            public int compare(ApproachingRestAreasModel lhs, ApproachingRestAreasModel rhs) {
                return compareInt(rhs.getMileMarker(), lhs.getMileMarker());
            }
        });

        Comparing(Comparator<ApproachingRestAreasModel> comparator) {
            m_comparator = comparator;
        }

        public Comparator<ApproachingRestAreasModel> getComparator() {
            return m_comparator;
        }

        /**
         * Compares without subtraction, so extreme values such as Integer.MIN_VALUE and 1 cannot
         * overflow.
         */
        public static int compareInt(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        private final Comparator<ApproachingRestAreasModel> m_comparator;
    }
}
