package com.resources;

import com.orgvpn.R;

/**
 * Styleable arrays of the app's custom views, in the index order their readers use.
 */
public final class AttrIds {

    public static final class StyleableIds {
        /** 0 button text, 1 icon, 2 title. */
        public static final int[] ItemView = R.styleable.ItemView;
        /** 0 style, 1 duration, 2 ray count, 3 stroke width. */
        public static final int[] FireworksView = R.styleable.FireworksView;
    }
}
