/*
 * Launches the app with JobsTest's helpers, gives it a fix near the sample shops, and prints each
 * marker's title and position. It then draws the activity's window into an ARGB bitmap and writes
 * it as a PNG. NATIVE graphics mode makes Robolectric render real pixels, so the image shows what
 * the screen holds.
 */
package com.valdabex.NeedleTravel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** The start: `mvn -q test -Dtest=Launch` opens the app near the sample shops and saves target/launch.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = JobsTest.launch();
        JobsTest.fix(activity, 39.80, -89.64);
        for (Marker marker : activity.getMap().markers) {
            System.out.println("marker: " + marker.options.title + " at " + marker.options.position.latitude + "," + marker.options.position.longitude);
        }
        View window = activity.getWindow().getDecorView();
        // setup has already laid out the window; a zero width or height would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must exist, or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/launch.png");
    }
}
