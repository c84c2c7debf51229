// Stand-in (stubs/): small working replacement of the masked text field; formats typed text by its mask ('#' a digit, other characters shown as they are).
package com.vicmikhailau.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {
    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            mask = attrs.getAttributeValue(null, "mask");
            if (mask == null) mask = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "mask");
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask == null || mask.isEmpty()) return;
                String masked = format(unmask(s.toString()));
                if (masked.contentEquals(s)) return;
                formatting = true;
                s.replace(0, s.length(), masked);
                formatting = false;
            }
        });
        if (mask != null && getText().length() > 0) setText(getText());
    }

    /** The digits typed into the '#' places. */
    private String unmask(String text) {
        if (mask == null || mask.isEmpty()) return text;
        StringBuilder raw = new StringBuilder();
        int j = 0;
        for (int i = 0; i < text.length() && j < mask.length(); ) {
            char c = text.charAt(i), m = mask.charAt(j);
            if (m == '#') {
                if (Character.isDigit(c)) {
                    raw.append(c);
                    j++;
                }
                i++;
            } else {
                j++;
                if (c == m) i++;
            }
        }
        return raw.toString();
    }

    private String format(String raw) {
        StringBuilder out = new StringBuilder();
        int k = 0;
        for (int j = 0; j < mask.length() && k < raw.length(); j++) {
            out.append(mask.charAt(j) == '#' ? raw.charAt(k++) : mask.charAt(j));
        }
        return out.toString();
    }

    public String getUnMaskedText() {
        return unmask(getText().toString());
    }
}
