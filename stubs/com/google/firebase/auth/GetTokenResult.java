// Stand-in (stubs/): id token of the sign-in stand-in (see FirebaseUser.getIdToken).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
