package com.milanor.visditlib.views;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can show its text justified (stretched to both edges, word by word).
 */
public class TextViewEx extends TextView {

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the text, justified when {@code justify} is true; append adds to it as usual. */
    public void setText(String text, boolean justify) {
        setText(text);
        // setJustificationMode exists only from API 26. Before that the text is shown unjustified
        // and the flag has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD
                    : Layout.JUSTIFICATION_MODE_NONE);
        }
    }
}
