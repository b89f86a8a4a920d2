/*
 * Runs the app from its launcher intent as a stack of ActivityControllers. Each pass idles the
 * main looper and prints and snapshots the top activity unless it is finishing. It then pushes any
 * explicit activity that one started, or pops a finishing one and hands its result to the one
 * below, or stops when the top does neither. Host.prepare and OutsideServers.start run before the
 * first activity is built, and stopServers stops the servers after the run, even when it fails.
 */
package no.syromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the manifest's launcher activity in the host as Android would, follows each
 * activity it starts, hands results back when one finishes, prints each screen and saves it as
 * target/screens/<n>-<activity>.png, and ends at the first screen that waits for the user.
 * Not a test: run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Counts the screens shown so far; it numbers both the printed heading and the PNG file name,
     * so the first screen is 1.
     */
    private int screen_;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.prepare();
        OutsideServers.start();

        // listFiles returns null when target/screens does not exist yet, which the loop condition
        // allows for.
        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(start(launcher));

        while (!stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = stack.peek().get();
            ShadowActivity shadow = shadowOf(activity);
            // Taking the intent removes it from the queue, so the next pass does not start the
            // same activity again.
            Intent started = shadow.getNextStartedActivity();

            if (!activity.isFinishing())
                show(activity);
            // Only an intent with a component can be turned into a class here; an implicit one,
            // such as a camera request, falls through to the last branch and is printed there.
            if (started != null && started.getComponent() != null) {
                System.out.println("  starts " + started.getComponent().getClassName());
                stack.push(start(started));
            } else if (activity.isFinishing()) {
                // The finished activity runs through the rest of its lifecycle before its parent
                // gets the result, as on a device.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity parent = stack.peek().get();
                    System.out.println("  finishes with result " + shadow.getResultCode() + " to " + parent.getClass().getSimpleName());
                    // The child's own intent is passed as the request so that it matches the
                    // parent's startActivityForResult call.
                    shadowOf(parent).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                } else
                    System.out.println("  finishes: the app has ended");
            } else {
                if (started != null)
                    System.out.println("  starts " + started);
                System.out.println("Waits for the user at " + activity.getClass().getName());
                return;
            }
        }
    }

    @After
    public void stopServers() {
        OutsideServers.stop();
    }

    private ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and makes the window visible, so the first pass can
        // draw it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void show(Activity activity) throws Exception {
        screen_++;
        System.out.println("Screen " + screen_ + ": " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root, "    ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // A window that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so such screens are printed but not saved.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, screen_ + "-" + activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Walks visible views depth-first; a hidden parent hides its whole subtree, and the indent
     * stays flat at every level.
     */
    private static void printTexts(View view, String indent) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
