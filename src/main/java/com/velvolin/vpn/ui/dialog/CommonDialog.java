/*
 * Message dialog configured through chained setters that only store values. onCreate, which a
 * Dialog runs when it is first created or shown, inflates the layout and copies those values into
 * the views. Setters called after that point therefore do not change what is displayed. The
 * control row and each button are made visible only when that button's text resource is set.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orgvpn.R;

/**
 * 通用对话框
 * <p/>
 * 使用时: 在需要调用的地方new出这个对象,然后设置各种属性即可,例如:
 * new CommonDialog(activity).setTitleResId(titleResId).
 * setMessage(message).
 * setOkButton(okTextResId, mConfirmListener).
 * show();
 */
public class CommonDialog extends BaseDialog {

    private View contentView;
    private int messageRes;
    private View.OnClickListener cancelListener;
    private View.OnClickListener okListener;
    private int okTextRes;
    private int cancelTextRes;

    private int titleRes;

    private TextView titleView;
    private TextView messageView;
    private TextView cancelText;
    private TextView submitText;
    /**
     * When non-empty, this string takes precedence over messageRes, because it is applied after
     * it.
     */
    private String message = null;

    private RelativeLayout controlLayout;
    private CardView cancelCard, okCard;


    public CommonDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // Inflated with a null parent, and the window is then sized to full width and wrapped
        // height after the content is set.
        contentView = LayoutInflater.from(activity).inflate(R.layout.layout_common_dialog, null);
        setContentView(contentView);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        controlLayout = contentView.findViewById(R.id.rl_common_dialog_control);
        cancelCard = contentView.findViewById(R.id.add_cancle);
        okCard = contentView.findViewById(R.id.add_OK);
        titleView = contentView.findViewById(R.id.tv_common_dialog_title);
        messageView = contentView.findViewById(R.id.tv_common_dialog_message);
        cancelText = contentView.findViewById(R.id.tv_common_cancle);
        submitText = contentView.findViewById(R.id.tv_common_submit);

        // A value of 0 means the title was never set, and the layout's own text is kept.
        if (titleRes != 0) {
            titleView.setText(getContext().getResources().getString(titleRes));
        }

        if (messageRes != 0) {
            messageView.setText(getContext().getResources().getString(messageRes));
        }

        // Applied after messageRes, so a non-empty string replaces the resource text.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        // The ok and cancel branches both show the shared control row, so either button alone is
        // enough to make it visible.
        if (okTextRes != 0) {
            controlLayout.setVisibility(View.VISIBLE);
            okCard.setVisibility(View.VISIBLE);
            submitText.setText(getContext().getResources().getString(okTextRes));
            okCard.setOnClickListener(okListener);
        }

        if (cancelTextRes != 0) {
            controlLayout.setVisibility(View.VISIBLE);
            cancelCard.setVisibility(View.VISIBLE);
            cancelText.setText(getContext().getResources().getString(cancelTextRes));
            cancelCard.setOnClickListener(cancelListener);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * 设置确定按钮,监听为空时点击后关闭对话框
     */
    public CommonDialog setOkButton(int textResId, View.OnClickListener listener) {
        // A supplied listener does not dismiss the dialog itself. Only the null case installs a
        // listener that closes it on click.
        if (listener != null) {
            this.okListener = listener;
        } else {
            this.okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonDialog.this.dismiss();
                }
            };
        }

        // A text id of 0 keeps any earlier text while the listener is still replaced. For example,
        // setOkButton(0, l) changes the click action, but the button only shows if an earlier call
        // set its text.
        if (textResId != 0) {
            this.okTextRes = textResId;
        }
        return this;
    }

    /**
     * A null or empty message leaves the messageRes text in place.
     */
    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setTitleResId(int titleRes) {
        // A value of 0 is ignored, so it cannot clear a title set earlier.
        if (titleRes != 0) {
            this.titleRes = titleRes;
        }
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
