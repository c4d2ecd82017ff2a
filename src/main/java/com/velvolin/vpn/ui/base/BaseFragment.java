/*
 * Base fragment that inflates the layout from getLayoutRes in onCreateView, then calls initViews
 * and afterInitViews, in that order, once the view has been created. findView searches the stored
 * root view.
 */
package com.velvolin.vpn.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = getLayoutRes();
        // A layout id of 0 is rejected, so subclasses without a layout resource must override
        // onCreateView.
        if (layoutRes == 0) {
            throw new IllegalArgumentException(
                    "getLayoutRes() returned 0, which is not allowed. "
                            + "If you don't want to use getLayoutRes() but implement your own view for this "
                            + "fragment manually, then you have to override onCreateView();");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(layoutRes, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        afterInitViews(view);
    }

    /**
     * This function will be called after initializing the views.
     */
    public void afterInitViews(View v) {
    }

    /**
     * rootView is null before onCreateView runs, so calling this earlier throws
     * NullPointerException.
     */
    protected <T> T findView(int resId) {
        return (T) rootView.findViewById(resId);
    }

    public abstract int getLayoutRes();

    public abstract void initViews(View v);

}
