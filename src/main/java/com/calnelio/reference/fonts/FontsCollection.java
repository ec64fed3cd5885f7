/*
 * Creates TextView and Button widgets from layout attributes and gives them a typeface loaded from
 * the app's font assets. loadTextView and loadButtonView build the widget and then run
 * applyCustomFont, which reads the customFont attribute. loadTypeface turns a short name (bold,
 * regular, light, medium) into its asset path, or passes any other value through as an asset path,
 * and caches each loaded typeface in a static map. When no attribute is set, or the named font
 * cannot be loaded, the widget's current boldness chooses between the bold and regular faces.
 */
package com.calnelio.reference.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calnelio.reference.R;

import java.util.HashMap;

public class FontsCollection {
    /**
     * Keyed by the name passed to loadTypeface, not by the resolved path, so "bold" and its asset
     * path are cached as separate entries shared by every caller.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static HashMap<String, String> fontsMap = new HashMap<>();

    static {
        fontsMap.put("bold", "fonts/NeoSansPro-Bold.otf");
        fontsMap.put("regular", "fonts/NeoSansPro-Regular.otf");
        fontsMap.put("light", "fonts/NeoSansPro-Light.otf");
        fontsMap.put("medium", "fonts/NeoSansPro-Medium.otf");
    }

    public static Typeface loadTypeface(Context context, String name) {
        Typeface typeface = null;
        if (typefaces.containsKey(name)) {
            typeface = typefaces.get(name);
        } else {
            String assetName = name;
            // A name not in fontsMap reaches createFromAsset unchanged and is treated as an asset
            // path.
            if (fontsMap.containsKey(assetName))
                assetName = fontsMap.get(assetName);
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (Exception e) {
                // A failed load returns null without caching, so the next call with the same name
                // tries the asset again.
                return typeface;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    private static Typeface buildCustomTypeface(Context context, Typeface oldTypeface) {
        // A view with no typeface (null) falls through to the regular face.
        if (oldTypeface != null && oldTypeface.isBold()) {
            return loadTypeface(context, "bold");
        }
        return loadTypeface(context, "regular");
    }

    private static void applyCustomFont(TextView view, Context context, AttributeSet attrs) {
        TypedArray fontAttrsArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFonts);
        String fontStr = fontAttrsArray.getString(R.styleable.CustomFonts_customFont);
        fontAttrsArray.recycle();
        if (fontStr == null)
            view.setTypeface(buildCustomTypeface(context, view.getTypeface()));
        else {
            // If the named font fails to load (null), fall back to bold or regular based on the
            // view's current style.
            Typeface typeface = loadTypeface(context, fontStr);
            if (typeface != null)
                view.setTypeface(typeface);
            else
                view.setTypeface(buildCustomTypeface(context, view.getTypeface()));
        }
    }

    public static View loadTextView(Context context, AttributeSet attrs) {
        TextView textView = new TextView(context, attrs);
        applyCustomFont(textView, context, attrs);
        return textView;
    }

    public static View loadButtonView(Context context, AttributeSet attrs) {
        Button buttonView = new Button(context, attrs);
        applyCustomFont(buttonView, context, attrs);
        return buttonView;
    }
}
