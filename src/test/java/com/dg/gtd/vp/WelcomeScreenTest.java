/*
 * Starts the welcome activity with the same main and launcher intent the home screen sends, and
 * checks the labels of its three buttons. It then draws the whole window into a bitmap and saves
 * it as a PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.dg.gtd.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does, and draws its first screen to target/welcome.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeScreenTest {

    @Test
    public void launcherStartsWelcomeWithItsThreeButtons() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dg.gtd.vp", Welcome.class.getName());
        // setup() takes the activity through create, start and resume and attaches its window, so
        // the decor view is laid out and has a width and height for the bitmap.
        Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
        // Runs any tasks posted to the main looper during start-up, so the views reach their final
        // state before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Grant storage permission", ((Button) welcome.findViewById(R.id.btn_grant_permission)).getText().toString());
        assertEquals("Dropbox", ((Button) welcome.findViewById(R.id.btn_dropbox)).getText().toString());
        assertEquals("FTP", ((Button) welcome.findViewById(R.id.btn_ftp)).getText().toString());

        View decor = welcome.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException on a zero width or height, so this line
        // also fails if the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/welcome.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that compress wrote the image; the relative path resolves against
        // the directory the tests run in.
        assertTrue(png.length() > 0);
    }
}
