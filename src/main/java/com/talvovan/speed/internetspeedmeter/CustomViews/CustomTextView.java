/*
 * Text view that switches to an asset font named by its fontName attribute and loaded from the
 * fonts folder; with no attributes or no name, it keeps the inherited typeface.
 */
package com.talvovan.speed.internetspeedmeter.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.R;

public class CustomTextView extends TextView {


    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontFromAttributes(attrs);

    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        applyFontFromAttributes(null);
    }

    private void applyFontFromAttributes(AttributeSet attrs) {
        // The one-argument constructor passes null, so views created in code skip the attribute
        // lookup entirely.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = a.getString(R.styleable.CustomTextView_fontName);
            if (fontName != null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
            }
            // Recycled only after the name has been read, since a recycled TypedArray must not be
            // read from.
            a.recycle();
        }

    }


}
