/*
 * Starts SplashActivity under Robolectric with AppRun.fresh called before each test. After
 * AppRun.run(3500), the splash must be finishing. On a normal device the next activity must be
 * MapsActivity showing two markers with the seeded pod titles. With a root-manager package
 * installed, a toast with the rooted-device message must appear and no activity may be started.
 */
package br.com.solrevan.solrevan;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.solrevan.solrevan.view.MapsActivity;
import standin.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts: the splash opens the map with the seeded pods, unless the device is rooted. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    @Test
    public void splashOpensTheMapShowingTheSeededPods() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.run(3500);
        assertTrue(splash.isFinishing());
        Activity maps = AppRun.next(splash);
        assertTrue(maps instanceof MapsActivity);

        // Allows up to 3000 ms for exactly two markers before the titles are read.
        AppRun.waitFor(() -> AppRun.map(maps).getMarkers().size() == 2, 3000);
        List<String> titles = new ArrayList<>();
        for (Marker marker : AppRun.map(maps).getMarkers())
            titles.add(marker.getTitle());
        // contains checks both titles without fixing their order.
        assertTrue(titles.contains("POD Paulista") && titles.contains("POD Pinheiros"));
    }

    @Test
    public void rootedDeviceShowsItsMessageAndFinishes() throws Exception {
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        // Installs the package through the shadow package manager so the splash sees it as present
        // on the device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rootManager);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.run(3500);
        assertTrue(splash.isFinishing());
        // The toast text is compared exactly, so any change to the app's message must be copied
        // here.
        assertEquals("Infelizmente nosso aplicativo não funciona em aparelhos rooteados =/", ShadowToast.getTextOfLatestToast());
        // No next activity was started, so the map never opens.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
