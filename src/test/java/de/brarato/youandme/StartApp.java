/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime. It launches the app
 * through AppLauncher and echoes the activity title and shown texts to standard output. It then
 * draws the laid-out decor view into a bitmap; native graphics mode makes that drawing produce
 * real pixels.
 */
package de.brarato.youandme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app under Robolectric, prints the text its screen shows
 * and writes a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppLauncher.launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        for (String text : AppLauncher.shownTexts(root)) {
            System.out.println(text);
        }
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero, which happens when layout has not run.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots when it is missing; an existing folder leaves mkdirs
        // returning false, which is ignored.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
