/*
 * Shows three menu rows and routes taps on them: one opens the per-app proxy settings screen, one
 * opens this app's listing in Google Play, and one hands an email with a log file attachment to an
 * app chooser. initViews binds the rows and registers this fragment as their shared click
 * listener, so onClick tells them apart by view id.
 */
package com.velvolin.vpn.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import com.velvolin.vpn.ui.activity.AppProxySettingActivity;
import com.velvolin.vpn.ui.base.BaseFragment;
import com.velvolin.vpn.ui.widget.ItemView;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.AppUtil;
import com.orgvpn.R;

import java.io.File;

public class MoreFragment extends BaseFragment implements View.OnClickListener {
    private ItemView settingItem;
    private ItemView supportItem;
    private ItemView feedbackItem;

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_more;
    }

    @Override
    public void initViews(View view) {
        //获取需要用的控件
        settingItem = findView(R.id.iv_setting);
        supportItem = findView(R.id.iv_support_us);
        feedbackItem = findView(R.id.iv_feedback);
        //给控件设置监听器
        settingItem.setOnClickListener(this);
        supportItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are matched against the three rows bound in initViews; any other id falls through
        // the switch and does nothing.
        switch (v.getId()) {
            case R.id.iv_setting:
                Intent intent = new Intent(getContext(), AppProxySettingActivity.class);
                startActivity(intent);
                break;

            case R.id.iv_support_us:
                openGooglePlay();
                break;

            case R.id.iv_feedback:
                sendFeedbackEmail();
                break;
        }
    }

    private void openGooglePlay() {
        if (!AppUtil.isAppInstalled("com.android.vending")) {
            Toast.makeText(AppHolder.getAppContext(), "You did not have Google Play installed", Toast.LENGTH_SHORT).show();
        } else {
            String uriStr = "market://details?id=" + AppUtil.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uriStr));
            startActivity(intent);
        }
    }

    private void sendFeedbackEmail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/octet-stream");

        //允许以 file:// Uri 分享日志附件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An empty builder yields a policy with no checks, and setVmPolicy replaces the whole
            // process-wide VM policy, not only the file Uri check.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        String sd_path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".orgVPN";
        // The attachment is log.txt inside the hidden .orgVPN folder at the root of external
        // storage.
        File file = new File(sd_path, "log.txt");

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Org VPN Android feedback");
        email.putExtra(Intent.EXTRA_TEXT, "");
        email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        // The chooser asks the user to pick a mail app each time rather than using a saved
        // default.
        startActivity(Intent.createChooser(email, "Choose an Email Client"));
    }
}
