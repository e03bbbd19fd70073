/*
 * Represents one stop along a route as a non-empty group of rest areas that share a location.
 * Location, route and direction questions are answered from the first element. All elements are
 * combined only for the total of spaces and the spoken list of titles. A group of more than one is
 * MULTIPLE, whatever its members' types. Equality and hash code depend only on the contained rest
 * areas, in order.
 */
package crc.carsapp.modules.tellme.restareas;

import crc.carsapp.modules.restAreas.models.RestArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ApproachingRestAreasModel {
    public ApproachingRestAreasModel(Collection<RestArea> restAreas) {
        // Rejecting an empty collection lets anyRestArea read index 0 without a check.
        if (restAreas.isEmpty()) {
            throw new IllegalArgumentException("Invalid list passed to ApproachingRestAreasModel, must contain at least one rest area");
        } else {
            m_restAreas = new ArrayList<>(restAreas);
        }
    }

    public List<RestArea> getRestAreas() {
        return m_restAreas;
    }

    public ApproachingRestAreaType getType() {
        if (m_restAreas.size() > 1) {
            return ApproachingRestAreaType.MULTIPLE;
        }

        RestArea anyRestArea = anyRestArea();
        switch (anyRestArea.getType()) {
            case PRIVATE_REST_AREA:
                return ApproachingRestAreaType.PRIVATE_REST_AREA;
            case PARKING_LOT:
                return ApproachingRestAreaType.PARKING_LOT;
            case REST_AREA:
            // Any type other than the two special cases is announced as a plain rest area.
            default:
                return ApproachingRestAreaType.REST_AREA;
        }
    }

    public String getRouteDesignator() {
        return anyRestArea().getRouteDesignator();
    }

    public int getMileMarker() {
        return anyRestArea().getMileMarker();
    }

    public boolean hasMultiple() {
        return m_restAreas.size() > 1;
    }

    public double getLinearReference() {
        return anyRestArea().getDotMiles();
    }

    /**
     * Null and non-positive counts are skipped, so unknown or negative availability adds nothing.
     * For example, 10, null and -1 total 10.
     */
    public int getAvailableSpaces() {
        int availableSpaces = 0;

        for (RestArea current : m_restAreas) {
            Integer availableSpots = current.getAvailableSpots();
            if (availableSpots != null && availableSpots > 0) {
                availableSpaces += availableSpots;
            }
        }

        return availableSpaces;
    }

    /**
     * Joins titles for speech. One area gives its title, two give "A and B", and three or more
     * give a serial list such as "A, B, and C".
     */
    public String getLocationDescriptions() {
        int count = m_restAreas.size();

        switch (count) {
            case 0:
                return "";
            case 1:
                return anyRestArea().getTitle();
            case 2:
                return String.format("%s and %s", m_restAreas.get(0).getTitle(), m_restAreas.get(1).getTitle());
            default:
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < count; i++) {
                    result.append(m_restAreas.get(i).getTitle());

                    if (i <= count - 3) {
                        result.append(", ");
                    } else if (i == count - 2) {
                        result.append(", and ");
                    }
                }

                return result.toString();
        }
    }

    /**
     * True when travel runs in the negative direction and this group's marker is lower than the
     * other's on the same route.
     */
    public boolean isDownstreamOfRestArea(ApproachingRestAreasModel approachingRestArea) {
        return getDirectionOfTravel().affectsNegativeDirection()
                && getMileMarker() < approachingRestArea.getMileMarker()
                && getRouteDesignator().equals(approachingRestArea.getRouteDesignator());
    }

    /**
     * The mirror case: travel in the positive direction and a higher marker than the other on the
     * same route.
     */
    public boolean isUpstreamOfRestArea(ApproachingRestAreasModel approachingRestArea) {
        return getDirectionOfTravel().affectsPositiveDirection()
                && getMileMarker() > approachingRestArea.getMileMarker()
                && getRouteDesignator().equals(approachingRestArea.getRouteDesignator());
    }

    private RestArea anyRestArea() {
        return m_restAreas.get(0);
    }

    private RestArea.DirectionOfTravel getDirectionOfTravel() {
        return anyRestArea().getDirectionOfTravel();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ApproachingRestAreasModel that = (ApproachingRestAreasModel) o;

        return new EqualsBuilder()
                .append(m_restAreas, that.m_restAreas)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(m_restAreas)
                .toHashCode();
    }

    private List<RestArea> m_restAreas;
}
