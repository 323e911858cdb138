/*
 * Shows the page's alert() as a native dialog, and sends the page's console output to logcat only
 * in development mode.
 */
package com.skplanet.internal.dodo.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.skplanet.internal.dodo.PluginMode;

/**
 * 결제 웹 페이지의 alert() 를 대화상자로 보여주고, 개발 모드에서는 console 을 log 로 남깁니다.
 */
public class DevChromeClient extends WebChromeClient {
    private final Activity mActivity;

    public DevChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog cannot be cancelled, so the page's script stays blocked until OK runs
        // result.confirm(). Returning true tells the WebView the alert was handled here.
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning false outside development mode leaves the message to the WebView's default
        // handling.
        if (!PluginMode.getInstance().isDevelopment()) return false;
        Log.d("IAPWeb", consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
