/*
 * Replaces one of Typeface's static default fields, found by name through reflection, with a font
 * loaded from the app's assets, so later reads of that field get the new font; any failure is
 * printed and leaves the field as it was.
 */
package com.branovik.splashidteams4.session;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Puts a font from the app's assets in place of one of the system's default typefaces.
 */
public class FontUtils {

    /**
     * @param typefaceField the name of the static Typeface field to replace: DEFAULT, MONOSPACE or SANS_SERIF
     * @param assetPath     the font file in assets
     */
    public static void setDefaultFont(Context context, String typefaceField, String assetPath) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
