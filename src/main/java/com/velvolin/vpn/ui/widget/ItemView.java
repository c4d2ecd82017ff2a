/*
 * A RelativeLayout row with an icon, a title and an action button, set up from XML attributes. The
 * attributes are read into fields first and then applied to the inflated children, and the button
 * is shown only when it has text. The one-argument constructor inflates nothing, so the getters
 * then return null and setBtnStr does nothing.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orgvpn.R;

public class ItemView extends RelativeLayout {

    private View iconView;      // 图标
    /**
     * Set only by readAttributes; inflateLayout skips inflating while it is null.
     */
    private Context context;
    private TextView titleView;         // 标题
    private TextView btnView;           // 操作按钮
    private int iconResId;              // 图标资源
    private String titleText;           // 标题文字
    private String btnText;             // 操作按钮上文字

    public ItemView(Context context) {
        super(context);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttrs(context, attrs);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttrs(context, attrs);
    }

    private void initFromAttrs(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        inflateLayout();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ItemView);
            // 0 means no icon was given, and the icon keeps its layout background.
            iconResId = ta.getResourceId(R.styleable.ItemView_item_icon, 0);
            titleText = ta.getString(R.styleable.ItemView_item_title);
            btnText = ta.getString(R.styleable.ItemView_item_btn_text);
            ta.recycle();
        }
    }

    private void inflateLayout() {
        if (null != context) {
            LayoutInflater.from(context).inflate(R.layout.layout_itemview, this);
            iconView = findViewById(R.id.icon_view);
            titleView = findViewById(R.id.title_view);
            btnView = findViewById(R.id.btn_view);
            if (iconResId != 0) {
                iconView.setBackgroundResource(iconResId);
            }
            if (!TextUtils.isEmpty(titleText)) {
                titleView.setText(titleText);
            }
            setBtnStr(btnText);
        }
    }

    /**
     * Null or empty text hides the button with GONE, which also removes its space; any other text
     * shows it.
     */
    public void setBtnStr(String text) {
        if (null != btnView) {
            if (TextUtils.isEmpty(text)) {
                btnView.setVisibility(GONE);
            } else {
                btnView.setText(text);
                btnView.setVisibility(VISIBLE);
            }
        }
    }

    public TextView getBtnView() {
        return btnView;
    }

    public View getIconView() {
        return iconView;
    }

    public View getTitleView() {
        return titleView;
    }
}
