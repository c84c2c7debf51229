package br.com.solrevan.solrevan.presenter;

import android.content.SharedPreferences;

/**
 * Writes string pairs into a preferences file. Each pair is applied at once, so it persists even
 * when the caller never calls commit(); commit() then writes the last editor synchronously.
 */
public class SharedPrefStore {

    private SharedPreferences.Editor editor;

    public void StorePair(SharedPreferences preferences, SharedPreferences.Editor editor, String key, String value) {
        // preferences is used only when editor is null, and must then be non-null.
        this.editor = editor != null ? editor : preferences.edit();
        this.editor.putString(key, value);
        this.editor.apply();
    }

    public boolean commit() {
        // Returns false when StorePair has never run on this instance.
        return editor != null && editor.commit();
    }
}
