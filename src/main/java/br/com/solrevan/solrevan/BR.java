/*
 * Holds one binding id constant, _all, set to zero.
 */
package br.com.solrevan.solrevan;

public class BR {
    public static final int _all = 0;
}
