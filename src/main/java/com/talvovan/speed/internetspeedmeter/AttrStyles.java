package com.talvovan.speed.internetspeedmeter;

/**
 * The styleables of res/values/attrs.xml that the custom views read; index 0 is the font file name.
 */
public final class AttrStyles {

    public static final class Styleable {
        public static final int[] CustomTabLayout = R.styleable.CustomTabLayout;
        public static final int[] CustomTextView = R.styleable.CustomTextView;
    }
}
