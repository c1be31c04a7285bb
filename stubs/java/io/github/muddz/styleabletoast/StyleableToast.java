// Stand-in for StyleableToast (io.github.muddz:styleabletoast is not served): shows a plain
// Android Toast with the text; the style is not applied.
package io.github.muddz.styleabletoast;

import android.content.Context;
import android.widget.Toast;

public class StyleableToast {
    private final Context context;
    private final String text;

    private StyleableToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public static StyleableToast makeText(Context context, String text, int style) {
        return new StyleableToast(context, text);
    }

    public void show() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
