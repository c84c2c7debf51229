// Stand-in (stubs/): small working replacement of support-v13 ActivityCompat (not served); its calls are those of support-v4 ActivityCompat.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
    protected ActivityCompat() {
    }
}
