/*
 * Checks that StorePair writes a key and value through the editor it is handed, so that a later
 * read from the same preferences file returns it. Each call gets a fresh editor, and the test
 * itself never commits or applies.
 */
package br.com.solrevan.solrevan.presenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefStoreTest {

    @Test
    public void storedPairPersistsWithoutCommit() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPrefStore store = new SharedPrefStore();
        store.StorePair(prefs, prefs.edit(), "pin", "1234");
        // The second pair goes through a separate editor, so the first value must survive another
        // editor being opened.
        store.StorePair(prefs, prefs.edit(), "uid", "u1");
        assertEquals("1234", prefs.getString("pin", ""));
        assertEquals("u1", prefs.getString("uid", ""));
    }
}
