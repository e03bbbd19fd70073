// Stand-in for the Google Maps SDK's CameraUpdateFactory (Google Play services cannot run here):
// zooms and moves, and fitting bounds into the view (or a given size) less padding, by the same
// Mercator projection that Projection uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * This factory works without any maps initialization, unlike the SDK's factory, which throws
     * until the maps library has been initialized.
     */
    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    /**
     * This is private here, while the SDK offers zoomBy(float) publicly, along with a variant that
     * zooms about a screen point.
     */
    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                return new CameraPosition(camera.target, camera.zoom + amount);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(map.getCameraPosition().target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /** Fits the bounds into the map view (inside the map's padding) less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.getPaddedWidth();
                int height = map.getPaddedHeight();
                if (map.getViewWidth() == 0 || map.getViewHeight() == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                            + "Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
                }
                return fit(bounds, width, height, padding, map.getDensity());
            }
        };
    }

    /** Fits the bounds into a width x height box less padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(bounds, width, height, padding, map.getDensity());
            }
        };
    }

    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.unitX(bounds.southwest.longitude);
        double east = Projection.unitX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0; // crosses the 180th meridian
        }
        double north = Projection.unitY(bounds.northeast.latitude);
        double south = Projection.unitY(bounds.southwest.latitude);
        double worldAtZoom0 = Projection.worldSize(0f, density);
        double spanX = (east - west) * worldAtZoom0;
        double spanY = (south - north) * worldAtZoom0;
        double room = width - 2 * padding;
        double roomY = height - 2 * padding;
        if (room <= 0 || roomY <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds: View size is too small after padding is applied.");
        }
        double zoom = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, Math.log(room / spanX) / Math.log(2));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, Math.log(roomY / spanY) / Math.log(2));
        }
        double centerX = (west + east) / 2.0;
        double centerY = (north + south) / 2.0;
        LatLng target = new LatLng(Projection.latitudeOfUnitY(centerY), (centerX - 0.5) * 360.0);
        return new CameraPosition(target, (float) zoom);
    }
}
