// Stand-in (stubs/): the signed-in account of the sign-in stand-in (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The id token names the uid ("token-" + uid), so the stand-in servers can tell the user. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored; Firebase returns a signed JWT.
        return Tasks.forResult(new GetTokenResult("token-" + uid));
    }

    public Task<Void> updateEmail(String email) {
        return FirebaseAuth.getInstance().updateEmail(this, email);
    }
}
