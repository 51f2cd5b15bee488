/*
 * Tab layout that gives each tab's text the typeface chosen at construction. The one-argument
 * constructor uses a bundled default asset font. The attribute constructors read the fontName
 * attribute and fall back to that same default when it is absent. The typeface is held in a field
 * and applied in addTab by walking the views of the tab just added.
 */
package com.talvovan.speed.internetspeedmeter.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovan.speed.internetspeedmeter.R;

public class CustomTabLayout extends TabLayout {


    /**
     * Set during construction and applied to every tab that passes through addTab.
     */
    private Typeface typeface;

    public CustomTabLayout(Context context) {
        super(context);
        setDefaultFont();

    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(attrs);
    }

    public CustomTabLayout(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontFromAttributes(attrs);
    }

    private void applyFontFromAttributes(AttributeSet attrs) {
        // The font file name is read from the CustomTabLayout styleable's fontName and resolved
        // under the assets "fonts/" folder. Without a name, the bundled default font is used.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTabLayout);
        String fontName = a.getString(R.styleable.CustomTabLayout_fontName);
        a.recycle();
        if (fontName == null) {
            setDefaultFont();
        } else {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
        }
    }

    private void setDefaultFont() {
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/helvetica_neue_regular.ttf");
    }
    

    @Override
    public void addTab(TabLayout.Tab tab) {
        super.addTab(tab);
        // The layout's first child holds one view per tab, so the tab's position indexes its view;
        // only direct TextView children of that view get the typeface, in NORMAL style.
        ViewGroup vg = (ViewGroup) getChildAt(0);
        ViewGroup tabsContainer = (ViewGroup) vg.getChildAt(tab.getPosition());
        int tabChildsCount = tabsContainer.getChildCount();
        for (int i = 0; i < tabChildsCount; i++) {
            View tabViewChild = tabsContainer.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(typeface, Typeface.NORMAL);
            }
        }
    }
}
