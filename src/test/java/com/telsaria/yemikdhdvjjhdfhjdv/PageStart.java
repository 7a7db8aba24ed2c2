/*
 * A runnable to open one page and look at it, not an assertion suite. It takes the simple class
 * name from the page system property (Audio455158 if not set), builds the class name from
 * Host.PACKAGE, and launches it through a new Host. It then prints Host.texts for the decor view
 * and saves a PNG of that view. Native graphics mode means drawing produces real pixels. The
 * qualifiers give a 360×640 dp screen at xhdpi, so the image is 720×1280 px.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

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
import java.io.IOException;

/**
 * The start run, not a test: opens the page named by -Dpage the way the launcher does, lets it run
 * until idle, prints the texts on screen and writes target/screens/PAGE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageStart {
    @Test
    public void start() throws Exception {
        String page = System.getProperty("page", "Audio455158");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(Host.PACKAGE + "." + page);
        Activity activity = new Host().launch(type).get();
        View screen = activity.getWindow().getDecorView();
        for (String text : Host.texts(screen))
            System.out.println(text);
        File png = new File("target/screens/" + page + ".png");
        screenshot(screen, png);
        System.out.println("Screenshot: " + png);
    }

    static void screenshot(View screen, File png) throws IOException {
        // The bitmap is the size the decor view was laid out to. ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Creates target/screens if it is missing, so the first run does not fail when opening the
        // file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect on PNG, which is lossless anyway.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
