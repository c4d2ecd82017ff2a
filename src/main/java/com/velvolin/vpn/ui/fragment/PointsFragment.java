/*
 * Gives the user three ways to earn points: a prize box that spins and awards points, a rewarded
 * video ad, and a daily sign-in dialog. Taps arrive through onClick, while EventBus delivers ad
 * load states and a free-points click from elsewhere on the main thread. A prize draw gives the
 * shared PrizeManager a listener that later reports the win. A win reported more than one second
 * after the tap is displayed, added to the user's points and shown in a credit dialog. Each draw
 * also stores the next allowed draw time, two minutes ahead.
 */
package com.velvolin.vpn.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.velvolin.vpn.bean.Prize;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.event.LoadStateEvent;
import com.velvolin.vpn.event.NetworkStateEvent;
import com.velvolin.vpn.manager.AdManager;
import com.velvolin.vpn.manager.PrizeTimeStore;
import com.velvolin.vpn.task.PrizeManager;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.base.BaseFragment;
import com.velvolin.vpn.ui.dialog.CreditDialogLauncher;
import com.velvolin.vpn.ui.dialog.DailySignDialog;
import com.velvolin.vpn.ui.widget.ItemView;
import com.velvolin.vpn.ui.widget.PrizeBoxView;
import com.velvolin.vpn.ui.widget.PrizePickerView;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.NetworkUtil;
import com.orgvpn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 获取积分
 * 1、积分盒子【每2分钟开一次】
 * 2、观看视频广告
 * 3、签到
 */
public class PointsFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener {

  private ItemView watchAdsItem;//观看激励广告
  private ItemView dailySignItem;//每日签到
  private PrizeBoxView prizeBox;//积分盒子


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Subscriptions are released in onDestroy, not when the view goes away; the isRegistered
    // check avoids EventBus throwing when the view is created again.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // This needs prizeBox to be bound already by initViews. The picker-complete callback updates
    // the box button once the picker reports completion.
    prizeBox.register();
    prizeBox.setOnPickerSelectListener(new PrizePickerView.PickerListener() {
      @Override
      public void onPickerComplete() {
        onPickerSelected();
      }
    });
  }

  private void onPickerSelected() {
    updatePrizeBoxButton();
  }

  private void updatePrizeBoxButton() {
    prizeBox.updateButton();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The box is refreshed on each resume, so its state is recomputed whenever the screen returns.
    prizeBox.refresh();
  }

  /**
   * 实例化
   */
  public static PointsFragment newInstance() {
    return new PointsFragment();
  }

  @Override
  public int getLayoutRes() {
    return R.layout.fragment_points;
  }

  @Override
  public void initViews(View view) {
    watchAdsItem = findView(R.id.watch_ads_view);
    prizeBox = findView(R.id.prize_box);
    dailySignItem = findView(R.id.daily_sign_view);
    watchAdsItem.getBtnView().setEnabled(false);//没有广告的时候不可以观看广告
    //给控件设置监听事件
    watchAdsItem.setOnClickListener(this);
    prizeBox.setOnClickListener(this);
    dailySignItem.setOnClickListener(this);

    // 初始化广告
    AdManager.getInstance().initRewardAd();
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.watch_ads_view:
        AdManager.getInstance().showRewardAd();
        break;
      case R.id.prize_box:
        drawPrize();
        break;
      case R.id.daily_sign_view:
        // When offline, a NetworkStateEvent is posted instead of opening the dialog. Otherwise the
        // dismiss listener, set after show(), later leads to onDismiss.
        if (!NetworkUtil.isOnline()) {
          EventBus.getDefault().post(new NetworkStateEvent(NetworkUtil.isOnline(), true));
        } else {
          DailySignDialog dailySignDialog = new DailySignDialog(getActivity(), true, true);
          dailySignDialog.show();
          dailySignDialog.setOnDismissListener(this);
        }
        break;
    }
  }


  /**
   * 领取积分【免费】
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onClickEvent(ClickEvent clickEvent) {
    // Other subscribers also receive ClickEvent; ids not listed here are ignored.
    switch (clickEvent.getViewId()) {
      // This gives the free-points button elsewhere the same draw as tapping the prize box.
      case R.id.get_point_for_free:
        drawPrize();
        break;
    }
  }

  /**
   * 设置按钮状态和文字
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRewardEvent(LoadStateEvent event) {
    // Any state not listed leaves the button as it is.
    switch (event.getState()) {
      case Prepared:
        Logger.info("Prepared");
        watchAdsItem.getBtnView().setEnabled(true);
        watchAdsItem.getBtnView().setText(R.string.ads_video_points);
        break;
      case Preparing:
        Logger.info("Preparing");
        watchAdsItem.getBtnView().setEnabled(false);
        watchAdsItem.getBtnView().setText(R.string.ads_prepare);
        break;
      case Failed:
        Logger.info("Failed");
        watchAdsItem.getBtnView().setEnabled(false);
        watchAdsItem.getBtnView().setText(R.string.ads_try_later);
        break;
    }
  }


  /**
   * 免费领积分
   */
  private void drawPrize() {
    Logger.info("点击积分盒子");
    // With no network, nothing spins and no next time is stored; the posted event passes the
    // offline state to its subscribers.
    if (!NetworkUtil.isOnline()) {
      EventBus.getDefault().post(new NetworkStateEvent(NetworkUtil.isOnline(), true));
    } else {
      prizeBox.lockAndSpin();
      final long startTime = System.currentTimeMillis();
      PrizeManager.getInstance().setListener(new PrizeManager.PrizeListener() {
        @Override
        public void onPrizeWon(Prize prize) {
          // The time is measured from the tap to the reported win and passed on with the won
          // points.
          long elapsed = System.currentTimeMillis() - startTime;
          showPrizeResult(elapsed, prize.getPoint());
        }
      });
      // 120000 ms is two minutes. For example, a draw at time T stores T + 120000 as the next
      // allowed time.
      long nextTime = System.currentTimeMillis() + 120000L;
      PrizeTimeStore.getInstance().setNextTime(nextTime);
    }
  }

  /**
   * @param elapsed 记录取积分盒子的间隔
   */
  private void showPrizeResult(long elapsed, final long win) {
    Logger.info("此次获取积分：" + win);
    // For example, a win reported 800 ms after the tap is neither displayed nor credited, while
    // one at 1500 ms is both.
    if (elapsed > 1000)//大于1000就显示效果
    {
      prizeBox.setSelectDisplayNum(win);
      //增加积分
      UserManager.getInstance().addPoints((int) win);
      CreditDialogLauncher.show(getActivity(), win, true,"Congratulation !");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // This pairs with the registration in onActivityCreated. It runs once per fragment instance,
    // while onActivityCreated can run again, which is why registration checks isRegistered first.
    EventBus.getDefault().unregister(this);

  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Only the daily sign dialog gets this fragment as its dismiss listener here, so this runs
    // when that dialog closes.
    Logger.debug("对话框消失");
    //点击弹出广告
    AdManager.getInstance().showBanner("unit_box");
  }


}
