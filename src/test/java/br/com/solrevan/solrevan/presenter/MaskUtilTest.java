/*
 * Attaches the watcher from MaskUtil.insert to a real EditText and reads back the text it rewrote.
 * The tests cover each mask's layout, partial and overlong input, and typing and deleting one
 * character at a time.
 */
package br.com.solrevan.solrevan.presenter;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskUtilTest {

    /**
     * setText fires the attached watcher, and getText returns the watcher's rewrite of the input,
     * not the raw text.
     */
    private String type(MaskType type, String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(MaskUtil.insert(field, type));
        field.setText(text);
        return field.getText().toString();
    }

    @Test
    public void masksLayDigitsOut() {
        assertEquals("529.982.247-25", type(MaskType.CPF, "52998224725"));
        assertEquals("11.222.333/0001-81", type(MaskType.CNPJ, "11222333000181"));
        assertEquals("01310-100", type(MaskType.CEP, "01310100"));
        assertEquals("12/25", type(MaskType.CCValid, "1225"));
    }

    @Test
    public void separatorOnlyBeforeAnotherDigitAndExtraDigitsDropped() {
        assertEquals("529.98", type(MaskType.CPF, "52998"));
        assertEquals("529", type(MaskType.CPF, "529"));
        // The typed hyphen is dropped and put back in place, and the ninth digit goes past the CEP
        // mask's eight, so it is cut off.
        assertEquals("01310-100", type(MaskType.CEP, "01310-1009"));
    }

    @Test
    public void typingAndDeletingKeepTheMask() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(MaskUtil.insert(field, MaskType.CEP));
        for (char c : "013101".toCharArray()) {
            field.append(String.valueOf(c));
        }
        assertEquals("01310-1", field.getText().toString());
        // Deleting the only digit after the hyphen must also remove the hyphen, because a
        // separator is kept only before a following digit.
        field.getText().delete(6, 7);
        assertEquals("01310", field.getText().toString());
    }
}
