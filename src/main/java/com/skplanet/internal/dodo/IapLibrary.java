/*
 * Takes calls from the payment page's script and passes them to a MessageSender. A payment result
 * goes on as raw text under MSG_W2R. Balance and billing requests are first turned from JSON into
 * a Bundle. Once exitGracefully has run, nothing more is passed on. hasWeb only records a flag,
 * which checkIapWebInstance reads back.
 */
package com.skplanet.internal.dodo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>IAPLibrary</b>: 결제 웹 페이지가 호출하는 JavaScript 인터페이스.
 */
public class IapLibrary {
    private static final int MSG_W2R = 201;
    private static final int MSG_W2T_BALANCE_REQUEST = 301;
    private static final int MSG_W2T_BILLING_REQUEST = 311;

    /** 페이지의 요청을 받아 처리하는 쪽 (IapWeb 의 handler). */
    public interface MessageSender {
        void sendPacket(int id, String packet);
        void sendData(int id, Bundle data);
    }

    private final MessageSender mHandler;
    /**
     * WebView calls JavascriptInterface methods on a thread other than the app's, so these flags
     * are volatile; that way the app sees the values the page set.
     */
    private volatile boolean mNoWeb;
    private volatile boolean mExited;

    /**
     * The activity and WebView are not kept; only the handler is used.
     */
    public IapLibrary(Activity activity, WebView webView, MessageSender handler) {
        mHandler = handler;
    }

    /** 결제 결과를 앱에 전달합니다. */
    @JavascriptInterface
    public void onPaymentResult(String from, String result) {
        if (!mExited) mHandler.sendPacket(MSG_W2R, result);
    }

    /** @param noWeb 페이지에 IAPWeb 객체가 없으면 true */
    @JavascriptInterface
    public void hasWeb(boolean noWeb) {
        mNoWeb = noWeb;
    }

    /**
     * True means the page reported that it has no IAPWeb object. The value is false until hasWeb
     * is called.
     */
    public boolean checkIapWebInstance() {
        return mNoWeb;
    }

    @JavascriptInterface
    public void requestBalance(String json) {
        relay(MSG_W2T_BALANCE_REQUEST, json);
    }

    @JavascriptInterface
    public void requestBilling(String json) {
        relay(MSG_W2T_BILLING_REQUEST, json);
    }

    public void exitGracefully() {
        mExited = true;
    }

    /**
     * Only top-level keys are copied. Integer and Boolean keep their type, and anything else
     * (long, double, nested object, JSON null) is stored as its string form. For example,
     * {"id":2,"amount":1000} gives two ints. Malformed JSON is logged and nothing is sent.
     */
    private void relay(int id, String json) {
        if (mExited) return;
        Bundle data = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof Integer) data.putInt(key, (Integer) value);
                else if (value instanceof Boolean) data.putBoolean(key, (Boolean) value);
                else data.putString(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        mHandler.sendData(id, data);
    }
}
