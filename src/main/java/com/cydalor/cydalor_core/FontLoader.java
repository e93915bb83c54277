/*
 * Caches Typefaces by asset path in a process-wide map, so each font file is read from the assets
 * only once.
 */
package com.cydalor.cydalor_core;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets once and keeps them.
 */
public class FontLoader {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * Synchronized because every caller shares the one HashMap, which does not lock on its own.
     */
    public static synchronized Typeface loadTypeface(Context context, String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                fonts.put(assetPath, typeface);
            } catch (RuntimeException e) {
                // A failed load returns null and is not cached, so a later call tries again.
                return null;
            }
        }
        return typeface;
    }
}
