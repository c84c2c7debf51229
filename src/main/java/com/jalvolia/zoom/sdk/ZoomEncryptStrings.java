package com.jalvolia.zoom.sdk;

/** Marks the classes whose strings are kept hidden. */
interface ZoomEncryptStrings {
}
