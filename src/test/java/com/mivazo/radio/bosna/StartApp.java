/*
 * Runs as one Robolectric test in native graphics mode, so drawing the window yields real pixels.
 * An external host process is started first and destroyed in the finally block whatever fails. The
 * Intent fired by the splash is reused to build MainActivity, and the printed lines and the PNG
 * are taken after a fixed settling pause.
 */
package com.mivazo.radio.bosna;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Android's part as a phone's launcher plays it. It starts the host
 * stand-in, opens AnimacijaActivity, follows the splash into MainActivity, lets the radio screen
 * load, prints what it shows and writes target/screenshots/radio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This is a separate process, so it must be destroyed explicitly; the finally block does
        // that even when an assertion throws.
        Process host = AppHost.startHostServer();
        try {
            // The main action with the launcher category, the same intent a home screen sends.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            AnimacijaActivity splash = Robolectric.buildActivity(AnimacijaActivity.class, launch).setup().get();
            // Waits up to 20 s for the splash to start anything; a timeout becomes an
            // AssertionError so the run fails visibly.
            if (!AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000))
                throw new AssertionError("the splash screen opened nothing");
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("splash opened " + next.getComponent().getShortClassName());

            AppHost.startPlayerService();
            // MainActivity is built from the very intent the splash started, keeping its extras
            // and flags.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // The condition never holds, so this is a fixed 2 s pause for the screen to load.
            AppHost.waitFor(() -> false, 2000);
            View play = main.findViewById(R.id.imageButtonPlay);
            System.out.println("screen:  " + main.getTitle());
            System.out.println("station: " + ((TextView) main.findViewById(R.id.textViewNaziv)).getText());
            System.out.println("details: " + ((TextView) main.findViewById(R.id.textViewGradFreqZanrovi)).getText());
            // sendCommand answers yes or no; the two replacements turn that into stopped or
            // playing.
            System.out.println("state:   " + main.getResources().getResourceEntryName(RadioScreenTest.imageOf(play))
                    + " (player " + main.sendCommand("isStopped").replace("yes", "stopped").replace("no", "playing") + ")");

            View screen = main.getWindow().getDecorView();
            // The bitmap takes the laid-out decor view's size; ARGB_8888 keeps full colour and
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/radio.png");
            // Creates target/screenshots, relative to the working directory, when it is missing.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            host.destroy();
        }
    }
}
