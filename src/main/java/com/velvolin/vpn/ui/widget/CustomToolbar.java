/*
 * A Toolbar that inflates a custom layout into itself and exposes its left and right titles,
 * centre image and container. Every setter first checks that its child view was found, so a layout
 * without that id ignores the call.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orgvpn.R;

public class CustomToolbar extends Toolbar {
    private TextView titleLeft;
    private TextView titleRight;
    private ImageView mainImage;
    private RelativeLayout mainContainer;

    public CustomToolbar(Context context) {
        super(context);
        initViews(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Returns the layout's container so callers can add or replace content inside the toolbar.
     */
    public ViewGroup getMainViewGroup() {
        return mainContainer;
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the inflated children directly to the toolbar.
        LayoutInflater.from(context).inflate(R.layout.layout_custom_toolbar, this);
        titleLeft = findViewById(R.id.lt_main_title_left);
        titleRight = findViewById(R.id.lt_main_title_right);
        mainImage = findViewById(R.id.lt_main_image);
        mainContainer = findViewById(R.id.lt_main_rl);
    }


    public void setMainImg(int imgId) {
        if (null != mainImage) {
            mainImage.setImageResource(imgId);
        }
    }
    public ImageView getMainImg() {
        return mainImage;
    }


    public void setMainTitleLeftColor(int color) {
        if (titleLeft != null) {
            titleLeft.setTextColor(color);
        }
    }

    /**
     * Setting text also makes the title visible, so an earlier hide is undone.
     */
    public void setMainTitleLeftText(CharSequence txt) {
        if (titleLeft != null) {
            titleLeft.setVisibility(VISIBLE);
            titleLeft.setText(txt);
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE.
     */
    public void setMainTitleLeftVisible(int visibility) {
        if (titleLeft != null) {
            titleLeft.setVisibility(visibility);
        }
    }


    public void setMainTitleRightColor(int color) {
        if (titleRight != null) {
            titleRight.setTextColor(color);
        }
    }

    /**
     * Like the left title, setting text forces the right title visible.
     */
    public void setMainTitleRightText(String txt) {
        if (titleRight != null) {
            titleRight.setVisibility(VISIBLE);
            titleRight.setText(txt);
        }
    }

    public void setMainTitleRightVisible(int visibility) {
        if (titleRight != null) {
            titleRight.setVisibility(visibility);
        }
    }

    public void setMainImgVisible(int visibility) {
        if (null != mainImage) {
            mainImage.setVisibility(visibility);
        }
    }


}
