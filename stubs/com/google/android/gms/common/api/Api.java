// Stand-in (stubs/): plain stand-in for the Google Play services app; names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
