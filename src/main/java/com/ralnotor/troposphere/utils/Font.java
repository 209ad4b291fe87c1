/*
 * Turns an optional JSON font spec into a typeface, a text size and normal and selected colors,
 * and applies them to TextViews. A size of zero or less leaves the view's text size unchanged. A
 * missing color leaves the view's color untouched, although getTextColor reports black in that
 * case.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import org.jsonmap.JSONObject;

/**
 * A font from a config spec: "name" (family, see Utils.getFont), "size" (sp), "color" and
 * "selected_color" ("#RRGGBB[AA]"). Every key may be missing, and so may the spec.
 */
public class Font {

    private final Typeface typeface;
    private final float size;
    private final Integer color;
    private final Integer selectedColor;

    public Font(JSONObject spec, boolean bold) {
        if (spec == null) spec = new JSONObject();
        typeface = Utils.getFont(spec.optString("name"), bold ? Typeface.BOLD : -1);
        size = (float) spec.optDouble("size", 0);
        color = parseColor(spec.optString("color"));
        selectedColor = parseColor(spec.optString("selected_color"));
    }

    private static Integer parseColor(String value) {
        // A null string from optString gives a null color, which callers read as not set.
        return value == null ? null : Utils.string2color(value);
    }

    public int getTextColor() {
        return color == null ? Color.BLACK : color;
    }

    public void setFont(TextView view) {
        view.setTypeface(typeface);
        if (size > 0) {
            view.setTextSize(size);
        }
        setFontColor(view, false);
    }

    public void setFontColor(TextView view, boolean selected) {
        // When selected, the selected color is used if one is set, otherwise the normal one; with
        // neither, the view keeps its current color.
        Integer c = (selected && selectedColor != null) ? selectedColor : color;
        if (c != null) {
            view.setTextColor(c);
        }
    }
}
