// Stand-in (stubs/): e-mail/password sign-in service with the accounts of the seed file (system property firebase.seed).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;
    /** e-mail (lower case) -> {uid, e-mail, password} */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
            // With no firebase.seed property there are no accounts; a seed that cannot be read
            // makes getInstance throw IllegalStateException.
            JsonElement seed = readAccounts();
            if (seed != null) for (JsonElement e : seed.getAsJsonArray()) {
                String email = e.getAsJsonObject().get("email").getAsString();
                instance.accounts.put(email.toLowerCase(Locale.ROOT), new String[]{
                        e.getAsJsonObject().get("uid").getAsString(), email, e.getAsJsonObject().get("password").getAsString()});
            }
        }
        return instance;
    }

    private static JsonElement readAccounts() {
        String file = System.getProperty("firebase.seed");
        if (file == null || file.isEmpty()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().get("accounts");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read firebase.seed " + file, e);
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account;
        synchronized (this) {
            account = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        }
        // Failures are plain Exception with a message, not the FirebaseAuthException subclasses
        // the real service gives, and the Task is already complete on return.
        if (account == null) return Tasks.forException(new Exception("There is no user record corresponding to this e-mail."));
        if (!account[2].equals(password)) return Tasks.forException(new Exception("The password is invalid."));
        currentUser = new FirebaseUser(account[0], account[1]);
        changed();
        return Tasks.forResult(new AuthResult());
    }

    /** A new account (a fresh uid) for an e-mail no account uses, signed in at once. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String[] account;
        synchronized (this) {
            // No format check is made on the e-mail, unlike the real service; a null e-mail is
            // reported as already in use.
            if (email == null || accounts.containsKey(email.toLowerCase(Locale.ROOT)))
                return Tasks.forException(new Exception("The email address is already in use by another account."));
            if (password == null || password.length() < 6)
                return Tasks.forException(new Exception("The password must be 6 characters long or more."));
            account = new String[]{"u" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 27), email, password};
            accounts.put(email.toLowerCase(Locale.ROOT), account);
        }
        currentUser = new FirebaseUser(account[0], account[1]);
        changed();
        return Tasks.forResult(new AuthResult());
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (email == null || !accounts.containsKey(email.toLowerCase(Locale.ROOT)))
                return Tasks.forException(new Exception("There is no user record corresponding to this e-mail."));
        }
        // Only logged; no e-mail goes out.
        Log.i("FirebaseAuth", "password reset e-mail to " + email);
        return Tasks.forResult(null);
    }

    /** Moves the signed-in account to a new e-mail that no other account uses (FirebaseUser.updateEmail). */
    synchronized Task<Void> updateEmail(FirebaseUser user, String email) {
        // Needs no recent sign-in here, unlike the real updateEmail, which can fail for a stale
        // login.
        String[] account = accounts.get(user.getEmail().toLowerCase(Locale.ROOT));
        String[] other = email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || email == null || (other != null && other != account))
            return Tasks.forException(new Exception("The email address is badly formatted or already in use by another account."));
        accounts.remove(user.getEmail().toLowerCase(Locale.ROOT));
        accounts.put(email.toLowerCase(Locale.ROOT), new String[]{account[0], email, account[2]});
        currentUser = new FirebaseUser(account[0], email);
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
        changed();
    }

    /** The listener is called once at once with the present state, then on each sign-in and sign-out. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        for (AuthStateListener l : listeners) post(l);
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
