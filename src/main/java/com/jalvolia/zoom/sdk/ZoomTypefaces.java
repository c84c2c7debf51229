/*
 * Holds four typefaces in static fields shared across the package.
 */
package com.jalvolia.zoom.sdk;

import android.graphics.Typeface;

final class ZoomTypefaces {
	static Typeface regularTypeface;
	static Typeface mediumTypeface;
	static Typeface boldTypeface;
	static Typeface lightTypeface;
}
