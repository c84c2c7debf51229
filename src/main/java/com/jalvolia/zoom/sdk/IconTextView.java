package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Text view of the feedback and instruction headers. */
final class IconTextView extends TextView {
    public IconTextView(Context context) {
        super(context);
    }

    /**
     * Inflating from an XML layout requires this constructor.
     */
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
