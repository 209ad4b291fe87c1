/*
 * Wraps the deprecated one-argument Android HTML parser behind one call.
 */
package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

public class Html {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        return android.text.Html.fromHtml(source);
    }
}
