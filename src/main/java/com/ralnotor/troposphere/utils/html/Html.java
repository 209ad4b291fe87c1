package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

public class Html {

    public static Spanned fromHtml(String source) {
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
    }
}
