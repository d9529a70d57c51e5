/*
 * Renders OTAActivity once under Robolectric's native graphics and saves a PNG of it. The activity
 * is built through setup, and its decor view is measured, laid out and drawn into a bitmap of the
 * same 480 by 800 pixels. The bitmap is then compressed into target/screen.png.
 */
package com.zenverex.dfu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenverex.dfu.sample.OTAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: opens OTAActivity, lets it reach resumed and
 * writes the screen to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        OTAActivity activity = Robolectric.buildActivity(OTAActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // EXACTLY fixes the view at 480 by 800 whatever its layout asks for, so it matches the
        // bitmap it is drawn into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // The target folder must already exist; FileOutputStream throws if it does not, failing
        // the test.
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
