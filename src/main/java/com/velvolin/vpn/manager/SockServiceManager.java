/*
 * Singleton that binds to SockService and hands out its ISocksService interface. connect runs the
 * callback at once if the binder is alive. Otherwise it queues the callback, skipping one already
 * equal to a queued callback, and asks for a bind with BIND_AUTO_CREATE. When the bind completes,
 * onServiceConnected stores the interface and drains the queue. startProxy and stopProxy call the
 * remote service directly, so they belong inside a connect callback. A disconnect clears the
 * interface, and the next connect binds again.
 */
package com.velvolin.vpn.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.velvolin.vpn.event.VPNEvent;
import com.velvolin.vpn.model.SShost;
import com.velvolin.vpn.service.ISocksService;
import com.velvolin.vpn.service.SockService;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SockServiceManager {

    private ServiceConnection connection = new ServiceConnectionImpl();
    /**
     * A synchronized list, so each add, contains and remove call is atomic on its own.
     */
    private List<PendingCallback> pendingCallbacks = Collections.synchronizedList(new ArrayList<>());

    private volatile static SockServiceManager instance;

    /**
     * Set only by the connection callbacks: null before the first bind and after a disconnect.
     */
    private ISocksService service;

    private SockServiceManager() {

    }

    public static SockServiceManager getInstance() {
        if (instance == null) {
            synchronized (SockServiceManager.class) {
                if (instance == null) {
                    instance = new SockServiceManager();
                }
            }
        }
        return instance;
    }

    public ISocksService getService() {
        return service;
    }

    /**
     * A null callback is allowed; the bind is still requested, with nothing queued. A failed bind,
     * whether it returns false or throws SecurityException, is only logged. The queued callback
     * then waits for a later successful connection.
     */
    public void connect(PendingCallback callback) {
        if (isServiceBound()) {
            if (callback != null) {
                callback.run();
            }
        } else {
            addPending(callback);

            final Intent intent = new Intent(AppHolder.getAppContext().getApplicationContext(), SockService.class);
            intent.setAction("com.velvolin.ACTION.ORGANIC_SOCKS_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            }

            try {
                if (AppHolder.getAppContext().getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Logger.info("bind return success");
                } else {
                    Logger.error("bind return false");
                }
            } catch (SecurityException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private void addPending(PendingCallback pending) {
        if (pending != null && !pendingCallbacks.contains(pending)) {
            pendingCallbacks.add(pending);
        }
    }

    /**
     * Also checks isBinderAlive, so a stored interface whose process has died counts as unbound
     * and makes connect bind again.
     */
    private boolean isServiceBound() {
        return service != null && service.asBinder().isBinderAlive();
    }

    /**
     * Needs a bound service, so call it from a connect callback. VPNEvent(2) is posted only if
     * the remote call does not throw.
     */
    public void startProxy(SShost host) {
        try {
            service.connect(host);
            EventBus.getDefault().post(new VPNEvent(2));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Also needs a bound service, like startProxy.
     */
    public void stopProxy() {
        try {
            service.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each callback is removed before it runs. A callback that calls connect therefore sees a
     * bound service and runs its own work at once instead of queueing it again. A callback that
     * throws is not retried.
     */
    private void runPending() {
        Iterator<PendingCallback> iterator = pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            PendingCallback pending = iterator.next();
            iterator.remove();
            if (pending != null) {
                pending.run();
            }
        }
    }

    class ServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service_binder) {
            Logger.info( "Successfully establish a connection with SockService");
            // Wraps the raw binder in the ISocksService interface that getService and the proxy
            // calls use.
            service = ISocksService.Stub.asInterface(service_binder);
            runPending();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.error("Failed to establish a connection with SockService");
            // Clearing the field makes isServiceBound false, so the next connect binds again.
            service = null;
        }
    }

    public interface PendingCallback {
        void run();
    }

}
