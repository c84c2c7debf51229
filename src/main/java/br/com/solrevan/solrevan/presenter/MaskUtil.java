/*
 * Builds TextWatchers that reformat an EditText in place. After each edit the text is stripped to
 * its digits and rebuilt on the chosen mask, and the watcher writes the result back and moves the
 * cursor to the end.
 */
package br.com.solrevan.solrevan.presenter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks: the field keeps only its digits and shows them laid out on the mask ('#' is a
 * digit); a separator appears once a digit follows it, and digits past the mask are dropped.
 */
public class MaskUtil {

    private static final String CPF = "###.###.###-##";
    private static final String CNPJ = "##.###.###/####-##";
    private static final String CEP = "#####-###";
    private static final String CC_VALID = "##/##";

    public static TextWatcher insert(final EditText editText, final MaskType maskType) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires afterTextChanged again; the flag makes that nested call
                // return at once instead of formatting in a loop.
                if (isUpdating) {
                    return;
                }
                // Stripping first makes the input idempotent: on the CPF mask, "123.4" and "1234"
                // both become "123.4", and the dot appears only because a fourth digit follows it.
                String masked = format(getMask(maskType), s.toString().replaceAll("\\D", ""));
                // Writing only when the text differs avoids a needless setText and cursor jump
                // when the text is already formatted.
                if (!masked.equals(s.toString())) {
                    isUpdating = true;
                    editText.setText(masked);
                    // The cursor is always put at the end, even when the user edited in the middle
                    // of the text.
                    editText.setSelection(masked.length());
                    isUpdating = false;
                }
            }
        };
    }

    private static String getMask(MaskType type) {
        switch (type) {
            case CPF:
                return CPF;
            case CNPJ:
                return CNPJ;
            case CEP:
                return CEP;
            // Any type not matched above falls through to the card validity mask "##/##".
            default:
                return CC_VALID;
        }
    }

    private static String format(String mask, String digits) {
        StringBuilder out = new StringBuilder();
        int d = 0;
        // Stops when either the mask or the digits run out: "12345" on "##/##" gives "12/34", and
        // the 5 is dropped.
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            out.append(mask.charAt(i) == '#' ? digits.charAt(d++) : mask.charAt(i));
        }
        return out.toString();
    }
}
