package com.telderen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: runs the stand-in server, opens MainActivity
 * on a TV-sized screen, signs in as a person would and writes Home to target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Driver app = new Driver(); app.home();
        // About one second in all (40 × 25 ms), so answers from the server can arrive and show
        // before the screen is drawn.
        for (int step = 0; step < 40; step++) { app.idle(); Thread.sleep(25); }
        View screen = app.activity.getWindow().getDecorView(); Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Maven has created target/ by the time tests run, since it holds the compiled classes.
        try (FileOutputStream file = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, file); }
        System.out.println("Stand-in server: " + app.standIn.address + "\nScreen: target/start.png");
    }
}
