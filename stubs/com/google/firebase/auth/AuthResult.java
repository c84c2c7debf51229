// Stand-in (stubs/): result of a sign-in of the sign-in stand-in; callers only check the Task's success.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
