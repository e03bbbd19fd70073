package crc.carsapp.start;

import android.graphics.Point;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What an activity's map shows: the map stand-in keeps what the app added to it but, like the
 * real map, offers no getter for it, so this reads its list of shapes.
 */
public final class MapContents
{
    private MapContents()
    {
    }

    /** The map of the activity's first map fragment, once it is ready; null if there is none. */
    public static GoogleMap mapOf(FragmentActivity activity)
    {
        // A one-element array, so the callback lambda can assign to it.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof SupportMapFragment)
            {
                ((SupportMapFragment)fragment).getMapAsync(googleMap -> map[0] = googleMap);
                // the map answers from the main looper
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                // Only the first map fragment is used.
                break;
            }
        }
        // Null when there is no map fragment, or when the callback did not run during the idle.
        return map[0];
    }

    public static List<Object> shapes(GoogleMap map)
    {
        // Copied, so shapes the app adds later do not disturb the caller's iteration.
        return new ArrayList<>((List<?>)field(map, "m_shapes"));
    }

    /** The view the map is shown in. */
    public static android.view.View viewOf(GoogleMap map)
    {
        // May be null; drawMap then draws without an offset or clipping.
        return (android.view.View)field(map, "m_view");
    }

    /** A field the stand-in keeps but, like the real map's classes, does not show. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name)
    {
        try
        {
            // Looks only in the object's own class, not its superclasses, so a field declared in a
            // parent class is not found.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T)field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            // Every reflection failure becomes this unchecked exception, with the field name in
            // the message.
            throw new IllegalStateException("The map stand-in no longer keeps " + name, e);
        }
    }

    /**
     * Only the shapes of the given type, in the order they were added.
     */
    public static <T> List<T> shapes(GoogleMap map, Class<T> type)
    {
        List<T> result = new ArrayList<>();
        for (Object shape : shapes(map))
        {
            if (type.isInstance(shape))
            {
                result.add(type.cast(shape));
            }
        }
        return result;
    }

    /** One line per marker, polyline and polygon: kind, title and where it lies on the screen. */
    public static List<String> describe(GoogleMap map)
    {
        List<String> lines = new ArrayList<>();
        for (Object shape : shapes(map))
        {
            if (shape instanceof Marker)
            {
                Marker marker = (Marker)shape;
                // Hidden markers are left out, but lines and areas are listed whether or not they
                // are visible.
                if (marker.isVisible())
                {
                    lines.add("marker " + (marker.getTitle() == null ? "" : "\"" + marker.getTitle() + "\" ") + "at " + where(map, marker.getPosition()));
                }
            }
            else if (shape instanceof Polyline)
            {
                List<LatLng> points = ((Polyline)shape).getPoints();
                // Expects at least one point; get(0) throws IndexOutOfBoundsException on an empty
                // list.
                lines.add("line of " + points.size() + " points from " + where(map, points.get(0)));
            }
            else if (shape instanceof Polygon)
            {
                List<LatLng> points = field(shape, "m_points");
                lines.add("area of " + points.size() + " points from " + where(map, points.get(0)));
            }
        }
        return lines;
    }

    private static String where(GoogleMap map, LatLng position)
    {
        Point point = map.getProjection().toScreenLocation(position);
        // Locale.US keeps the decimal point a dot on any machine, giving for example
        // "44.9800,-93.0000 (screen 120,340)".
        return String.format(java.util.Locale.US, "%.4f,%.4f (screen %d,%d)", position.latitude, position.longitude, point.x, point.y);
    }
}
