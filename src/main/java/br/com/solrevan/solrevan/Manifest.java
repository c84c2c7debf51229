/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package br.com.solrevan.solrevan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.solrevan.solrevan.permission.C2D_MESSAGE";
    }
}
