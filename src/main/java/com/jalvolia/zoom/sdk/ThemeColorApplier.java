/*
 * Applies color customization to views, text, drawables and buttons, using values from
 * ZoomSDK.customization or a color passed in. Every method treats 0 as unset and falls back to a
 * default: the gradient drawable, a default color resource, or, for buttons, no change at all. Any
 * other int goes through resolveColorType, which probes the resource table. A resource id is
 * either handed to setBackgroundResource or turned into a color with ContextCompat.getColor. Any
 * other int is used directly as a packed ARGB color.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class ThemeColorApplier {
    static void applyBackground(final View view) {
        final int mainBackgroundColor = ZoomSDK.customization.mainBackgroundColor;

        // An unset background falls back to the gradient drawable.
        if (mainBackgroundColor == 0) {
            view.setBackgroundResource(R.drawable.zoom_gradient);
            return;
        }

        // The same int may be a resource id or a raw ARGB value, and the resource probe decides
        // which. An int absent from the resource table makes the lookup throw, so it is applied as
        // a color.
        if (resolveColorType(view.getContext(), mainBackgroundColor) == ColorType.RESOURCE) {
            view.setBackgroundResource(mainBackgroundColor);
        } else if (resolveColorType(view.getContext(), mainBackgroundColor) == ColorType.COLOR) {
            view.setBackgroundColor(mainBackgroundColor);
        }
    }

    /**
     * Tints the drawable in place with SRC_IN, so its shape keeps its alpha while every visible
     * pixel takes the color.
     */
    static void applyForegroundTint(final Context context, final Drawable drawable) {
        int color = ZoomSDK.customization.mainForegroundColor;

        if (color == 0) {
            color = ContextCompat.getColor(context, R.color.zoom_default_foreground);
        } else if (resolveColorType(context, color) == ColorType.RESOURCE) {
            // A resource id is resolved to the actual color first, because setColorFilter takes a
            // color value, not an id.
            color = ContextCompat.getColor(context, color);
        } else if (resolveColorType(context, color) == ColorType.COLOR) {
            // No change
        } else {
            color = 0;
        }

        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    static void applyForegroundText(final TextView textView) {
        final Context context = textView.getContext();
        final int mainForegroundColor = ZoomSDK.customization.mainForegroundColor;

        if (mainForegroundColor == 0) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.zoom_default_foreground));
            return;
        }

        if (resolveColorType(context, mainForegroundColor) == ColorType.RESOURCE) {
            textView.setTextColor(ContextCompat.getColor(context, mainForegroundColor));
        } else if (resolveColorType(context, mainForegroundColor) == ColorType.COLOR) {
            textView.setTextColor(mainForegroundColor);
        }
    }

    /* Sets background to default if 0 is passed in */
    static Drawable createBackground(final View view, final int color) {
        if (color == 0) {
            view.setBackgroundResource(R.drawable.zoom_gradient);
            return view.getBackground();
        }
        if (resolveColorType(view.getContext(), color) == ColorType.RESOURCE) {
            view.setBackgroundResource(color);
        } else if (resolveColorType(view.getContext(), color) == ColorType.COLOR) {
            view.setBackgroundColor(color);
        } else {
            // neither type.  Clear the background.
            view.setBackgroundColor(0);
            return view.getBackground();
        }

        // Returns the view's resulting background so the caller can keep or adjust the drawable.
        return view.getBackground();
    }

    /**
     * Uses the same 0/resource/color rule, but its default is the results foreground color rather
     * than the plain one.
     */
    static void applyTextColor(final TextView view, final int color) {
        if (color == 0) {
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.zoom_default_foreground_results));
            return;
        }

        if (resolveColorType(view.getContext(), color) == ColorType.RESOURCE) {
            view.setTextColor(ContextCompat.getColor(view.getContext(), color));
        } else if (resolveColorType(view.getContext(), color) == ColorType.COLOR) {
            view.setTextColor(color);
        }
    }

    static void applyImageColor(final ImageView view, final int color) {
        if (color == 0) {
            // SRC_IN recolors every opaque pixel of the image while keeping its transparency.
            view.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.zoom_default_foreground_results), PorterDuff.Mode.SRC_IN);
            return;
        }
        if (resolveColorType(view.getContext(), color) == ColorType.RESOURCE) {
            view.setColorFilter(ContextCompat.getColor(view.getContext(), color), PorterDuff.Mode.SRC_IN);
        } else if (resolveColorType(view.getContext(), color) == ColorType.COLOR) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    static void applyProgressTextColor(final TextView view) {
        final int progressColor = ZoomSDK.customization.progressForegroundColor;

        if (progressColor == 0) {
            // Unset progress color falls back to the progress default color resource.
            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.zoom_default_foreground_progress));
            return;
        }
        if (resolveColorType(view.getContext(), progressColor) == ColorType.RESOURCE) {
            view.setTextColor(ContextCompat.getColor(view.getContext(), progressColor));
        } else if (resolveColorType(view.getContext(), progressColor) == ColorType.COLOR) {
            view.setTextColor(progressColor);
        }
    }

    static void applyButtonNormal(final Button button) {
        final int buttonBgColor = ZoomSDK.customization.buttonBackgroundNormalColor;

        if (buttonBgColor == 0) {
            /*
             * Keep the default background color.
             */
            return;
        }

        // A resource id is applied as a background resource, so it may name a drawable as well as
        // a color.
        if (resolveColorType(button.getContext(), buttonBgColor) == ColorType.RESOURCE) {
            button.setBackgroundResource(buttonBgColor);
        } else if (resolveColorType(button.getContext(), buttonBgColor) == ColorType.COLOR) {
            button.setBackgroundColor(buttonBgColor);
        }
    }

    /**
     * Same rule as applyButtonNormal, but reads buttonBackgroundHighlightColor.
     */
    static void applyButtonHighlight(final Button button) {
        final int buttonBgColor = ZoomSDK.customization.buttonBackgroundHighlightColor;

        if (buttonBgColor == 0) {
            /* Keep the default background color. */
            return;
        }

        if (resolveColorType(button.getContext(), buttonBgColor) == ColorType.RESOURCE) {
            button.setBackgroundResource(buttonBgColor);
        } else if (resolveColorType(button.getContext(), buttonBgColor) == ColorType.COLOR) {
            button.setBackgroundColor(buttonBgColor);
        }
    }

    /**
     * Tries to read the int as a resource with getValue. Success means RESOURCE; any exception,
     * typically Resources.NotFoundException, means COLOR.
     */
    private static int resolveColorType(final Context context, final int color) {
        final TypedValue typedValue = new TypedValue();
        try {
            context.getResources().getValue(color, typedValue, true);
            return ColorType.RESOURCE;
        } catch (final Exception e) {
            return ColorType.COLOR;
        }
    }

    /**
     * Int constants that resolveColorType returns and its callers compare with ==.
     */
    static final class ColorType {
        public static final int COLOR = 1;
        public static final int RESOURCE = 2;

        protected ColorType() {
        }
    }
}
