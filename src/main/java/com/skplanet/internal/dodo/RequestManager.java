/*
 * Starts the IapWeb activity for each request and keeps the request's callback in a process-wide
 * table keyed by a fresh request id. sendRequest stores the callback before starting the activity,
 * so getCallback can already find it when the screen runs. The entry stays until remove is called
 * for that id. exitGracefully drops every entry that one RequestManager created.
 */
package com.skplanet.internal.dodo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapWeb;
import com.skplanet.internal.dodo.util.RequestInfo;
import com.skplanet.pmss.secure.intent.SecureIntentMaker;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IapPlugin 의 요청을 IapWeb 으로 보내고, 응답을 기다리는 callback 을 보관합니다.
 */
public final class RequestManager {
    /**
     * Ids start from the current time in milliseconds, and incrementAndGet makes each one distinct
     * within the process. The pending table below is static so a callback can be found by id
     * alone. Every access to it synchronizes on the map, because HashMap is not thread-safe.
     */
    private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());
    /** 요청 id 마다 요청한 plugin 과 callback. */
    private static final Map<String, Map.Entry<RequestManager, IapPlugin.RequestCallback>> sPending =
            new HashMap<String, Map.Entry<RequestManager, IapPlugin.RequestCallback>>();

    private final Context mContext;

    private RequestManager(Context context) {
        mContext = context;
    }

    /**
     * The plugin argument is not kept.
     */
    public static RequestManager create(IapPlugin plugin, Context context) {
        return new RequestManager(context);
    }

    /**
     * IapWeb 을 시작하여 요청을 처리합니다.
     *
     * @param method payment, command 또는 command_test
     * @return 요청 id, 결과 코드(시작되면 0)와 메시지
     */
    public Bundle sendRequest(String method, String param, IapPlugin.RequestCallback callback) {
        String id = String.valueOf(sNextId.incrementAndGet());
        Bundle result = new Bundle();
        result.putString(IapPlugin.EXTRA_REQUEST_ID, id);

        Intent intent = new Intent(mContext, IapWeb.class);
        intent.putExtra(IapPlugin.EXTRA_REQUEST_ID, id);
        intent.putExtra(RequestInfo.EXTRA_METHOD, method);
        intent.putExtra(RequestInfo.EXTRA_PARAM, param);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        synchronized (sPending) {
            sPending.put(id, new AbstractMap.SimpleImmutableEntry<RequestManager, IapPlugin.RequestCallback>(this, callback));
        }
        // If wrapping or starting fails, for example because no activity resolves the intent, the
        // entry is removed so no callback is left waiting. The caller then gets code -1 and the
        // exception's message.
        try {
            mContext.startActivity(SecureIntentMaker.getSecureIntent(intent));
            result.putInt(IapPlugin.EXTRA_REQUEST_RESCODE, 0);
            result.putString(IapPlugin.EXTRA_REQUEST_RESMSG, "");
        } catch (Exception e) {
            remove(id);
            result.putInt(IapPlugin.EXTRA_REQUEST_RESCODE, -1);
            result.putString(IapPlugin.EXTRA_REQUEST_RESMSG, e.getMessage());
        }
        return result;
    }

    /** @return 요청 id 의 callback, 없으면 null */
    public static IapPlugin.RequestCallback getCallback(String id) {
        synchronized (sPending) {
            Map.Entry<RequestManager, IapPlugin.RequestCallback> pending = sPending.get(id);
            return pending == null ? null : pending.getValue();
        }
    }

    /** 응답한 요청을 지웁니다. @return 요청이 아직 기다리고 있었으면 true */
    public static boolean remove(String id) {
        synchronized (sPending) {
            return sPending.remove(id) != null;
        }
    }

    /** 이 plugin 이 기다리던 요청을 모두 잊습니다. */
    public void exitGracefully() {
        synchronized (sPending) {
            sPending.values().removeIf(pending -> pending.getKey() == this);
        }
    }
}
