package crc.carsapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import crc.carsapp.R;
import crc.carsapp.modules.cameras.CameraClusterIconView;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.signs.models.RoadSign;

import java.util.HashMap;

/**
 * Memory cache of the map's icon images, shared by the background tasks that make them; cleared
 * when memory runs low.
 */
public class ImageCache
{
    /**
     * Made on first use under the class lock, so every caller gets the same cache.
     */
    private static ImageCache SHARED_INSTANCE = null;

    /**
     * Keys are bare icon names, "<icon>_stick_<degrees>" and
     * "camera_cluster_<count>_<width>x<height>". The map is only touched inside synchronized
     * methods.
     */
    private final HashMap<String, Bitmap> m_images = new HashMap<>();

    public static synchronized ImageCache getSharedInstance()
    {
        if (SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new ImageCache();
        }
        return SHARED_INSTANCE;
    }

    public synchronized Bitmap getImage(String name)
    {
        return m_images.get(name);
    }

    public synchronized void setImage(String name, Bitmap image)
    {
        m_images.put(name, image);
    }

    public synchronized void clear()
    {
        m_images.clear();
    }

    /**
     * @return the rest area's status icon on a stick that points, along the rest area's
     * perpendicular, at the marker's anchor on the road
     */
    public BitmapDescriptor getRestAreaIconWithMatchStick(Context context, RestArea restArea)
    {
        String iconName = restArea.getIconName(restArea.getStatus());
        // getIdentifier gives 0 when no drawable has that name. The stick icon then uses a cached
        // image of that name, or else a blank 1x1 icon.
        int resourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        return BitmapDescriptorFactory.fromBitmap(getIconWithMatchStick(context, iconName, resourceId, restArea.getPerpendicularRadians()));
    }

    /**
     * @return the sign's icon (by sign type, or the inactive icon) on a stick that points at the
     * marker's anchor
     */
    public BitmapDescriptor getSignIconForRoadSign(Context context, RoadSign roadSign)
    {
        int resourceId;
        String iconName;
        if (!roadSign.isActive())
        {
            resourceId = R.drawable.sign_inactive;
            iconName = "sign_inactive";
        }
        else if (roadSign.isCMSType())
        {
            resourceId = R.drawable.sign_dms_active;
            iconName = "sign_dms_active";
        }
        else if (roadSign.isTravelTimeImageSign())
        {
            resourceId = R.drawable.sign_active_travel_time;
            iconName = "sign_active_travel_time";
        }
        else
        {
            resourceId = R.drawable.sign_active;
            iconName = "sign_active";
        }
        return BitmapDescriptorFactory.fromBitmap(getIconWithMatchStick(context, iconName, resourceId, roadSign.getPerpendicularRadiansOffset()));
    }

    /**
     * @return the camera cluster background with the count of cameras over it
     */
    public BitmapDescriptor getCameraClusterIcon(Context context, int count, int width, int height)
    {
        // The key holds the count and the size, so each combination is drawn once. For example, 12
        // cameras at 48x48 gives "camera_cluster_12_48x48".
        String key = "camera_cluster_" + count + "_" + width + "x" + height;
        // The lookup and the store are separate locked calls, so two threads may both draw the
        // same bitmap; the later store replaces the earlier one.
        Bitmap bitmap = getImage(key);
        if (bitmap == null)
        {
            CameraClusterIconView view = new CameraClusterIconView(context, count, width, height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            setImage(key, bitmap);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The icon sits in the middle of a square twice its size; the stick runs from the middle to
     * the edge point (0.5 - 0.5 cos, 0.5 + 0.5 sin) that the marker is anchored at.
     */
    private Bitmap getIconWithMatchStick(Context context, String iconName, int resourceId, double radians)
    {
        // Angles are rounded to whole degrees, so angles within half a degree share one bitmap.
        // For example, 1.5708 rad becomes "sign_active_stick_90".
        String key = iconName + "_stick_" + Math.round(Math.toDegrees(radians));
        Bitmap result = getImage(key);
        if (result != null)
        {
            return result;
        }

        // The plain icon is kept under its bare name, so every angle draws from one decoded image.
        Bitmap icon = getImage(iconName);
        if ((icon == null) && (resourceId != 0))
        {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            // Drawables without an intrinsic size report -1, which cannot size a bitmap; they fall
            // through to the blank icon.
            if ((drawable != null) && (drawable.getIntrinsicWidth() > 0) && (drawable.getIntrinsicHeight() > 0))
            {
                icon = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                drawable.draw(new Canvas(icon));
                setImage(iconName, icon);
            }
        }
        if (icon == null)
        {
            // With a 1x1 transparent icon only the stick shows, and side becomes 2.
            icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        // Twice the larger dimension, so the centred icon fits and the stick reaches the edge. For
        // example, a 40x30 icon gives side 80 and centre 40.
        int side = 2 * Math.max(icon.getWidth(), icon.getHeight());
        result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint stickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stickPaint.setColor(Color.DKGRAY);
        // The stick width scales with the bitmap but is at least 2 px. For example, side 80 gives
        // 80 / 24 ≈ 3.3.
        stickPaint.setStrokeWidth(Math.max(2f, side / 24f));
        float center = side / 2f;
        // The canvas y axis points down. With side 80: radians 0 puts the anchor at (0, 40), the
        // middle of the left edge, and π/2 puts it at (40, 80), the middle of the bottom edge.
        float anchorX = (float) (side * (0.5 - 0.5 * Math.cos(radians)));
        float anchorY = (float) (side * (0.5 + 0.5 * Math.sin(radians)));
        canvas.drawLine(anchorX, anchorY, center, center, stickPaint);
        // Drawn after the line so that the icon covers the stick's inner end.
        canvas.drawBitmap(icon, center - icon.getWidth() / 2f, center - icon.getHeight() / 2f, null);

        setImage(key, result);
        return result;
    }
}
