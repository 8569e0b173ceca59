/*
 * Runs one Robolectric test from a plain main method and turns its outcome into the exit code. The
 * test creates the Standins object and finds the app's launcher activity through the package
 * manager. It builds that activity through its lifecycle and lets the main looper run. It then
 * walks the view tree to print texts and renders the decor view to a PNG. Standins is stopped in a
 * finally block, so it stops even when a step throws.
 */
package com.peldafen.passenger.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.Standins;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the stand-in servers come up and the
 * settings point at them, the launcher activity is resolved from the manifest and started, and
 * the texts on its screen are printed and a picture of it is written to target/start/screen.png.
 */
public class Start {

    public static void main(String[] args) {
        // Failures print their stack traces to standard error; exit code 0 means the test passed
        // and 1 that it failed.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void start() throws Exception {
            Standins standins = new Standins(RuntimeEnvironment.getApplication());
            try {
                // Limiting the intent to the app's own package makes the query return only its
                // activities. The first match is taken, and an empty result throws at get(0).
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
                String name = found.get(0).activityInfo.name;
                System.out.println("Launcher activity: " + name);
                // setup drives the activity through create, start, post-create, resume and visible
                // before it is returned.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
                // Fifty passes of idling, each with a 20 ms sleep, give background work at least
                // about one second of real time to post its results to the main looper.
                for (int i = 0; i < 50; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                View screen = activity.getWindow().getDecorView();
                System.out.println("Texts on screen:");
                printTexts(screen);
                // The bitmap takes the decor view's laid-out size; a view that was never laid out
                // has zero size, and createBitmap rejects a zero width or height.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File png = new File("target/start/screen.png");
                // mkdirs creates target/start when needed, relative to the working directory.
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the screen: " + png.getAbsolutePath());
            } finally {
                standins.stop();
            }
        }

        private static void printTexts(View view) {
            // An invisible or gone view is skipped along with all its children, so only texts on
            // visible views print.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
