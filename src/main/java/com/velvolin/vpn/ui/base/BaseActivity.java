/*
 * Base activity that runs a fixed setup in onCreate: it inflates the subclass layout, configures
 * the shared toolbar, and then calls initView followed by initData. When no user is loaded yet, it
 * starts a load and sets the toolbar up again once the result arrives, so the points text can
 * appear. initComponents does not wait for that load.
 */
package com.velvolin.vpn.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvolin.vpn.bean.User;
import com.velvolin.vpn.task.AsyncTaskRunner;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.widget.CustomToolbar;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

/**
 * Activity基类，一些通用的方法放在该类实现
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected CustomToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout id of 0 or below skips setContentView, so the subclass must then provide its
        // content itself.
        if (getLayoutRes() > 0) {
            setContentView(getLayoutRes());
        }

        setupToolbar();
        if (UserManager.getInstance().getUser() == null) {
            // The callback runs setupToolbar a second time, this time with the loaded user.
            UserManager.getInstance().loadUser(new AsyncTaskRunner.ResultCallback<User>() {
                @Override
                public void onResult(User result) {
                    setupToolbar();
                }
            });
        }
        initComponents();
    }

    private void initComponents() {
        initView();
        initData();
    }

    /**
     * 在每个界面实例化toolbar
     */
    private void setupToolbar() {
        // Null when the layout has no view with this id, and then no toolbar setup happens at all.
        toolbar = findView(R.id.toolbar);
        if (toolbar != null) {
            if (UserManager.getInstance().getUser() != null) {
                // The point value is concatenated with an empty string to turn it into text.
                toolbar.setMainTitleRightText(UserManager.getInstance().getUser().getPoint() + "");
            }
            setSupportActionBar(toolbar);
            toolbar.setMainTitleLeftText(getTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation icon enabled just above is routed to onBackPressed.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("点击了ToolBar的后退");
                    onBackPressed();
                }
            });
        }
    }


    /**
     * Unchecked cast. A mismatched target type fails with ClassCastException at the caller's
     * assignment.
     */
    protected <T> T findView(int resId) {
        return (T) findViewById(resId);
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract int getLayoutRes();

}
