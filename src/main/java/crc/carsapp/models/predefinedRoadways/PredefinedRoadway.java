/*
 * Immutable pairing of a route designator with a fips code; the package-private constructor means
 * only this package creates instances.
 */
package crc.carsapp.models.predefinedRoadways;

public class PredefinedRoadway {
    private final String m_routeDesignator;
    private final int m_fips;

    PredefinedRoadway(String routeDesignator, int fips){
        m_routeDesignator = routeDesignator;
        m_fips = fips;
    }

    public String getRouteDesignator(){
        return m_routeDesignator;
    }

    public int getFips(){
        return m_fips;
    }

}
