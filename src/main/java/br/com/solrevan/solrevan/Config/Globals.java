package br.com.solrevan.solrevan.Config;

import android.location.Location;

import br.com.solrevan.solrevan.model.UserFirebase;

/**
 * Process-wide state: the signed-in user's record, the last known location (null until the map
 * gets one) and whether the map tutorial is still to be shown in this run.
 */
public class Globals {
    public static UserFirebase USER;
    public static Location CURRENT_LOCATION;
    /**
     * Starts true in every process, since nothing here persists it.
     */
    public static boolean TUTORIAL_SHOW = true;
}
