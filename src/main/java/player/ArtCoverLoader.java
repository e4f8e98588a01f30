package player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the cover image for a now-playing text from the radio host, off the main thread, and
 * hands it (or null when there is none) to the callback on the main thread.
 */
public class ArtCoverLoader {
    public interface Callback {
        void onArtLoaded(Bitmap bitmap);
    }

    /** The radio host (host_domen), set by MainActivity at start. */
    public static String host = "";

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ArtCoverLoader(Callback callback) {
        this.callback = callback;
    }

    public void load(String text) {
        // Each call starts its own thread, so for quick successive calls the covers can arrive out
        // of order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (!text.equals("")) {
                    // the host answers 404 when it has no cover for the text
                    try (InputStream in = new URL(host + "art?term=" + URLEncoder.encode(text, "UTF-8")).openStream()) {
                        // decodeStream returns null when the body is not an image.
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception ignored) {
                    }
                }
                final Bitmap cover = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs exactly once per load, on the main thread, even when
                        // the fetch failed.
                        callback.onArtLoaded(cover);
                    }
                });
            }
        }).start();
    }
}
