/*
 * Turns the stored ss_list and ss_key files into ObjectBox SShost records for the hosts that
 * answer a ping. execute reads both files, decryptHosts decrypts the key with the built-in
 * CryptoUtil.KEY and then the list with that key, and Gson parses the list into Shost items.
 * pingAndStore pings them on a thread pool, saves the reachable ones and blocks the calling thread
 * until every ping has run, then advances ProcessSequence. Missing or empty input, a read error, a
 * null host list or an interruption posts init_failed instead.
 */
package com.velvolin.vpn.init;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvolin.vpn.bean.Shost;
import com.velvolin.vpn.event.TaskProgress;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.model.SShost_;
import com.velvolin.vpn.task.ProcessSequence;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.ByteFormatter;
import com.velvolin.vpn.util.CryptoUtil;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.PingUtil;
import com.orgvpn.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.objectbox.Box;

public class SsListPingLoader implements InitStep {
    @Override
    public void execute() {
        final File ssListFile = new File(AppHolder.getAppContext().getFilesDir(), "ss_list");
        final File ssKeyFile = new File(AppHolder.getAppContext().getFilesDir(), "ss_key");
        // Both files must exist; if either is absent the step ends here without advancing any
        // sequence.
        if (!ssListFile.exists() || !ssKeyFile.exists()) {
            //缺少线路文件，通知初始化失败
            EventBus.getDefault().post(new TaskProgress(R.id.init_failed));
        } else {
            try {
                String ssListCipher = FileUtils.readFileToString(ssListFile, "utf-8");
                // Only the list text is checked for emptiness; an empty key file still goes on to
                // decryptHosts.
                String ssKeyCipher = FileUtils.readFileToString(ssKeyFile, "utf-8");
                // An empty or undecryptable list file, a read error or an interruption posts
                // init_failed; the sequence is not advanced.
                if (TextUtils.isEmpty(ssListCipher)) {
                    Logger.error("文件读取失败了");
                    EventBus.getDefault().post(new TaskProgress(R.id.init_failed));
                } else {
                    List<Shost> list = decryptHosts(ssListCipher, ssKeyCipher);
                    if (list == null) {
                        EventBus.getDefault().post(new TaskProgress(R.id.init_failed));
                    } else {
                        pingAndStore(list);
                    }
                }
            } catch (InterruptedException | IOException ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new TaskProgress(R.id.init_failed));
            }
        }
    }

    private void pingAndStore(List<Shost> list) throws InterruptedException {
        //多线程并行ping
        ExecutorService executor = new ThreadPoolExecutor(2 , 3, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        Box<SShost> ss_box = AppHolder.getBoxStore().boxFor(SShost.class);
        //有新列表时先清空数据库中的旧线路
        if (list.size() > 0 && ss_box.getAll().size() > 0) {
            ss_box.removeAll();
        }
        for (final Shost host : list) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // One event per host, posted from a pool thread just before its ping; 6 hosts
                    // give 6 events.
                    TaskProgress progress = new TaskProgress(R.id.init_config);
                    progress.setName(AppHolder.getAppContext().getString(R.string.init_test_ping));
                    progress.setCount(10);
                    EventBus.getDefault().post(progress);
                    //下面就ping和创建数据库操作
                    PingUtil.PingResult result = PingUtil.ping(host.getSs_ip(), host.getSs_ping());
                    Logger.info("ping result: " + host.getSs_ip() + ", " +
                            result.getConn() + ", " + result.getPingValue());
                    // Unreachable hosts are only logged, so the stored rows are the reachable
                    // subset of the list.
                    if (result != null && result.isAvailable()) {
                        Logger.info(host.getSs_ip() + " is available");
                        Box<SShost> ss_box = AppHolder.getBoxStore().boxFor(SShost.class);
                        // After the clear above, a match here means an earlier reachable host in
                        // the same list had the same ss_ip, so that record is updated instead of a
                        // second one being added.
                        SShost entry = ss_box.query().equal(SShost_.ss_ip, host.getSs_ip()).build().findFirst();
                        if (entry == null) {
                            //新记录, 数据库中还没有这个ip
                            entry = new SShost();
                            entry.setCy_title(host.getCy_title());
                            entry.setRgn_title(host.getRgn_title());
                            entry.setSs_title(host.getSs_title());
                            entry.setCy_code(host.getCy_code());
                            entry.setSs_conn(result.getConn());
                            entry.setSs_encry(host.getSs_encry());
                            entry.setSs_ping(host.getSs_ping());
                            entry.setSs_ip(host.getSs_ip());
                            entry.setSs_ping_value(result.getPingValue());
                            entry.setSs_port(host.getSs_port());
                            entry.setSs_pwd(host.getSs_pwd());
                        } else {
                            //老记录, 更新一下ping、端口和密码
                            Logger.info(host.getSs_ip() + " already exists, update");
                            // Titles and country code keep the values of the first host with this
                            // ip; only connection fields and the ping result are replaced.
                            entry.setSs_encry(host.getSs_encry());
                            entry.setSs_ping(host.getSs_ping());
                            entry.setSs_port(host.getSs_port());
                            entry.setSs_pwd(host.getSs_pwd());
                            entry.setSs_ping_value(result.getPingValue());
                            entry.setSs_conn(result.getConn());
                        }
                        // put inserts a new entry and overwrites a found one, since the found
                        // entry carries its stored id.
                        ss_box.put(entry);
                    } else {
                        Logger.warn(host.getSs_ip() + " is unavailable");
                    }
                }
            });
        }
        // shutdown accepts no new tasks but lets queued ones finish; polling every 500 ms ends the
        // wait up to 500 ms after the last ping, so pings done at 1.2 s end the loop at 1.5 s.
        executor.shutdown();
        while(!executor.isTerminated()){//executorService执行完了,isTerminated返回true,所以while退出
            // An interrupt during this sleep propagates to execute, which posts init_failed while
            // the queued pings keep running.
            Thread.sleep(500);  //等待500毫秒再看一下
        }
        // Reads the whole box, so with a non-empty list the count equals the hosts that answered
        // in this run.
        List<SShost> listSShost = AppHolder.getBoxStore().boxFor(SShost.class).getAll();
        Logger.info("所有的ss_ip都ping了一遍了, 有" + listSShost.size() + "个ss可用.");
        for (SShost sShost : listSShost) {
            Logger.info(sShost.toString());
        }
        // Also reached for an empty list: no tasks are queued, the loop ends at once and zero
        // hosts are logged; this class advances ProcessSequence, where the lite loader advances
        // InitSequence.
        ProcessSequence.getInstance().runNextStep();
    }

    /**
     * 解密本地读取到的ss_list和ss_key
     */
    private List<Shost> decryptHosts(String ssListCipher, String ssKeyCipher) {
        // Stays null if the encoding exception is caught, or if the text is empty (as when it
        // does not decrypt).
        List<Shost> result = null;
        Logger.info("待解密数据为：" + ssListCipher);
        // The cipher strings are turned back into bytes with getBytes, which uses the platform
        // default charset.
        try {
            //先用内置密钥解出ss_key
            String ivKey = new String(CryptoUtil.decrypt(ssKeyCipher.getBytes(),
                    ByteFormatter.toBytes(CryptoUtil.KEY)), "utf-8");
            //拿解密后的key再解一次
            String ssListPlainStr = new String(CryptoUtil.decrypt(ssListCipher.getBytes(),
                    ByteFormatter.toBytes(ivKey)), "utf-8");
            Logger.info("解密之后长度为：" + ssListPlainStr.length());
            // The anonymous TypeToken subclass keeps the ArrayList<Shost> type argument, so Gson
            // builds Shost objects rather than generic maps.
            Type type = new TypeToken<ArrayList<Shost>>() {
            }.getType();
            result = new Gson().fromJson(ssListPlainStr, type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
