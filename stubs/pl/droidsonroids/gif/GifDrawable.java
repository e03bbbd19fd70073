// Stand-in for android-gif-drawable's GifDrawable (its decoder is a native library that cannot
// load on the JVM). It shows the resource's first frame, decoded with BitmapFactory. A started
// drawable plays for the GIF's length (the sum of its frame delays, read from the file) and then
// calls its listeners' onAnimationCompleted from the main looper; stop() pauses, reset() rewinds.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable implements Animatable {
    /** Frames with a shorter delay are shown for 100 ms, as GIF players do. */
    private static final int MIN_FRAME_DELAY_MS = 20;
    private static final int DEFAULT_FRAME_DELAY_MS = 100;

    private final Bitmap m_firstFrame;
    private final long m_durationMs;
    private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> m_listeners = new ArrayList<>();
    private boolean m_running;
    private int m_loopNumber;
    /** Play time already spent in the current loop, and when the current run started. */
    private long m_playedMs;
    private long m_runStartedAt;

    private final Runnable m_completion = new Runnable() {
        @Override
        public void run() {
            // Stops after one pass; the library's drawable keeps looping as the GIF's loop count
            // allows, calling listeners each loop.
            m_running = false;
            m_playedMs = 0;
            int loop = m_loopNumber++;
            for (AnimationListener listener : new ArrayList<>(m_listeners)) {
                listener.onAnimationCompleted(loop);
            }
            invalidateSelf();
        }
    };

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        byte[] data;
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        }
        m_firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (m_firstFrame == null) {
            throw new IOException("resource " + id + " is not a decodable image");
        }
        m_durationMs = durationMillis(data);
    }

    /** The sum of the frames' delays, walking the GIF's blocks; 0 when it is not a GIF. */
    static long durationMillis(byte[] d) {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            return 0;
        }
        int pos = 13;
        if ((d[10] & 0x80) != 0) {
            pos += 3 * (1 << ((d[10] & 7) + 1)); // global colour table
        }
        long total = 0;
        int delay = DEFAULT_FRAME_DELAY_MS;
        while (pos < d.length) {
            int block = d[pos] & 0xff;
            if (block == 0x21 && pos + 1 < d.length) { // extension
                int label = d[pos + 1] & 0xff;
                pos += 2;
                if (label == 0xF9 && pos + 3 < d.length) { // graphic control: delay in 1/100 s
                    int hundredths = (d[pos + 2] & 0xff) | ((d[pos + 3] & 0xff) << 8);
                    delay = hundredths * 10 < MIN_FRAME_DELAY_MS ? DEFAULT_FRAME_DELAY_MS : hundredths * 10;
                }
                pos = skipSubBlocks(d, pos);
            } else if (block == 0x2C && pos + 9 < d.length) { // image: one frame
                int flags = d[pos + 9];
                pos += 10;
                if ((flags & 0x80) != 0) {
                    pos += 3 * (1 << ((flags & 7) + 1)); // local colour table
                }
                pos = skipSubBlocks(d, pos + 1); // after the LZW code size
                total += delay;
                delay = DEFAULT_FRAME_DELAY_MS;
            } else {
                break; // trailer
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] d, int pos) {
        while (pos < d.length) {
            int size = d[pos] & 0xff;
            pos += 1 + size;
            if (size == 0) {
                break;
            }
        }
        return pos;
    }

    public void addAnimationListener(AnimationListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void start() {
        if (m_running) {
            return;
        }
        m_running = true;
        m_runStartedAt = SystemClock.uptimeMillis();
        m_handler.postDelayed(m_completion, Math.max(0, m_durationMs - m_playedMs));
    }

    @Override
    public void stop() {
        if (!m_running) {
            return;
        }
        m_running = false;
        m_handler.removeCallbacks(m_completion);
        m_playedMs += SystemClock.uptimeMillis() - m_runStartedAt;
    }

    @Override
    public boolean isRunning() {
        return m_running;
    }

    /** Back to the first frame; a running animation plays on from there. */
    public void reset() {
        m_playedMs = 0;
        if (m_running) {
            m_handler.removeCallbacks(m_completion);
            m_runStartedAt = SystemClock.uptimeMillis();
            m_handler.postDelayed(m_completion, m_durationMs);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(m_firstFrame, null, getBounds(), m_paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return m_firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return m_firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
