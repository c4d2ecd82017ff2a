// Stands in for okhttputils' StringCallback (unserved com.zhy:okhttputils); the project's HttpClient calls it.
package com.zhy.http.okhttp.callback;

public abstract class StringCallback {

    public abstract void onError(okhttp3.Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
