package com.successview;

import com.orgvpn.R;

/**
 * Styleable array of SuccessCheckView: 0 colour, 1 stroke width.
 */
public final class AttrIds {

    public static final class StyleableIds {
        public static final int[] SuccessView = R.styleable.SuccessView;
    }
}
