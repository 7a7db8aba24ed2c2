/*
 * Reads colours from a theme through its attributes. getThemedContext wraps a context in a given
 * theme, so the colour getters then read that theme instead of the context's own.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from theme attributes.
 */
public class ThemeUtil {
    /**
     * The resource an attribute of the context's theme refers to, or 0.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points to another attribute
        // yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, the colour of titles and icons drawn on it.
     */
    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour with the hue of the given colour: a muted form of it.
     */
    public static int getMutedColor(Context themed, int color) {
        int secondary = getAttrColor(themed, android.R.attr.textColorSecondary);
        // Only the alpha comes from the theme: a secondary alpha of 138 with colour 0xFF2196F3
        // gives 0x8A2196F3.
        return Color.argb(Color.alpha(secondary), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // Gray when the theme does not set the attribute; recycle runs even if getColor
            // throws.
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }
}
