/*
 * Runs one of two programs under Robolectric, chosen by the program property, and drives the main
 * looper through AppRun while printing log lines and what is on screen. For the lock example, a
 * GateDevice is built, optionally brought into range, and MainActivity runs for eight seconds with
 * its LKLIB log lines printed. The activity is then torn down and the number of commands the gate
 * received is printed. For the app, AppRun.fresh resets shared state first, an optional sign-in
 * follows, and up to three screens started from SplashActivity are followed. Each screen has its
 * StandIn log lines, visible texts, map markers and a PNG screenshot printed. NATIVE graphics mode
 * is what makes drawing into the bitmap produce real pixels.
 */
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import br.com.alneno.indigo.loopkeylibexample.MainActivity;
import br.com.solrevan.solrevan.SplashActivity;
import br.com.solrevan.solrevan.view.MapsActivity;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Starts a program of the tree under Robolectric and prints what it shows (README: "Starting").
 * Not a test: surefire runs it only when named, -Dtest=Start -Dprogram=lock-example (or app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String GATE_ADDRESS = "C0:FF:EE:00:00:01";
    static final byte[] GATE_SERVICE_DATA = {1, 0, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 5, 3, 2, 1};

    @Test
    public void start() throws Exception {
        // With no -Dprogram the lock example runs; any name other than the two below throws, so a
        // misspelt name fails the run rather than silently starting the default.
        String program = System.getProperty("program", "lock-example");
        // Only the exact value "on" (also the default) puts the gate in range; "off", "ON" or
        // anything else counts as out of range.
        if (program.equals("lock-example"))
            lockExample("on".equals(System.getProperty("gate", "on")));
        else if (program.equals("app"))
            app("on".equals(System.getProperty("gate", "on")));
        else
            throw new IllegalArgumentException("unknown program " + program);
    }

    /** The lock library's example, with the gate stand-in in range (-Dgate=on) or not (-Dgate=off). */
    private void lockExample(boolean gateInRange) {
        // The gate is made and put in range before MainActivity is built, so it is already in
        // range when the activity first runs.
        GateDevice gate = new GateDevice(GATE_ADDRESS, "LK Gate", GATE_SERVICE_DATA);
        if (gateInRange)
            gate.comeInRange();
        System.out.println("== lock example: Bluetooth on, gate " + (gateInRange ? "in range" : "out of range"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("== showing " + controller.get().getClass().getName());
        // The 8000 ms are wall-clock time, spent in 50 ms steps of AppRun.run, so timers the
        // example posts within that span fire.
        run(8000, "LKLIB");
        // The activity's teardown runs before the gate leaves range and before its command count
        // is read, so commands sent while stopping are counted too.
        controller.pause().stop().destroy();
        gate.leaveRange();
        System.out.println("== the gate received " + gate.commands.size() + " command(s)");
    }

    /** The app from SplashActivity with the stand-ins up; follows the screens it starts, printing what each shows. */
    private void app(boolean gateInRange) throws Exception {
        // This must come before any activity: it clears the Firebase singletons and globals,
        // grants permissions, places the phone and sets its id, then returns the gates StandIns
        // started.
        List<GateDevice> gates = AppRun.fresh();
        if (!gateInRange)
            for (GateDevice gate : gates) gate.leaveRange();
        System.out.println("== app: stand-ins up, " + gates.size() + " gate(s) " + (gateInRange ? "in range" : "out of range"));
        String user = System.getProperty("user");
        if (user != null) {
            // Signed in as the map finds a returning user: -Duser=<e-mail> -Dpassword=<password>
            FirebaseAuth.getInstance().signInWithEmailAndPassword(user, System.getProperty("password", ""));
            AppRun.run(200);
            // False means the sign-in was refused or did not finish within those 200 ms.
            System.out.println("== signed in: " + (FirebaseAuth.getInstance().getCurrentUser() != null));
        }
        // setup() takes SplashActivity through create, start and resume before the loop begins.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most three screens are shown, and the loop stops sooner when AppRun.next finds no
        // started activity with a component. For example, Splash, then the screen it starts, then
        // the screen that one starts; a fourth is not followed.
        for (int screens = 0; activity != null && screens < 3; screens++) {
            // Each screen gets 4 s of looper time so delayed starts and background work can
            // finish, with StandIn log lines printed as they arrive.
            run(4000, "StandIn");
            List<String> texts = new ArrayList<>();
            texts(activity.getWindow().getDecorView(), texts);
            System.out.println("== showing " + activity.getClass().getName() + ": " + texts);
            // Only MapsActivity has the map fragment that AppRun.map looks up; it waits up to 2 s
            // for the map and fails the run on timeout.
            if (activity instanceof MapsActivity)
                for (Marker marker : AppRun.map(activity).getMarkers())
                    System.out.println("== map marker: " + marker.getTitle() + " at " + marker.getPosition());
            screenshot(activity);
            // The previous activity is not destroyed; the next one is built from the last intent
            // that named a component.
            activity = AppRun.next(activity);
        }
    }

    /** Saves what the activity shows to target/screen-<name>.png. */
    private static void screenshot(Activity activity) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on the decor view
        // having been laid out by the looper runs above.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory. target must already exist, or
        // FileOutputStream throws. Two screens of the same class write the same file, and the
        // later one wins.
        File file = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    /**
     * Walks the view tree depth-first in child order, collecting the non-empty text of each
     * TextView (buttons included, as they extend it). A view that is not VISIBLE cuts off its
     * whole subtree.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper for the given time, printing the log lines of the tag as they come. */
    private static void run(long millis, String tag) {
        // printed counts the entries already shown from the tag's log list, so each line is
        // printed once even though the list is fetched anew each step.
        int printed = 0;
        long end = System.currentTimeMillis() + millis;
        // The end is checked only between steps, so the last step may run past it by up to 50 ms
        // plus the looper's work.
        while (System.currentTimeMillis() < end) {
            AppRun.run(50);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            for (; printed < logs.size(); printed++)
                System.out.println(tag + ": " + logs.get(printed).msg.trim());
        }
    }
}
