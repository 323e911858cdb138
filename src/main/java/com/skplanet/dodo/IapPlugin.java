/*
 * Builds a plugin object that finds the app's data directory, picks a server mode and passes
 * payment or command requests to a RequestManager along with the caller's callback. getPlugin is
 * the entry point: it shows a notice for development mode and then runs the constructor, which
 * also keeps the context in a static field. checkMetaData reads that static context, so a plugin
 * must be built before it is called. exit asks the request manager to shut down.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.skplanet.internal.dodo.PluginMode;
import com.skplanet.internal.dodo.RequestManager;

/**
 * <b>IapPlugin</b>는 필수 API로 사용자가 구매 메소드 호출 후 상품에 결과값을 받을 수 있도록 callback 기능을 제공해줍니다.
 */
public class IapPlugin {
    public final static String DEVELOPMENT_MODE = "development";
    public final static String RELEASE_MODE = "release";
    
    public static final String EXTRA_REQUEST_ID = "req.id";
    public static final String EXTRA_REQUEST_RESCODE = "req.rescode";
    public static final String EXTRA_REQUEST_RESMSG = "req.resmsg";
    
    /**
     * Set by checkMetaData from the manifest meta-data key "iap:api_version". It stays 0 until
     * checkMetaData runs.
     */
    public static int apiVersion = 0;	// pay API Version

    /**
     * Filled by the constructor with the app's data directory. It stays null if the package lookup
     * fails.
     */
    public static String dataDir = null;
    
    private final Context mContext;			// IapPlugin Context
    /**
     * Holds the context of the most recent constructor call, because the static checkMetaData has
     * no instance to read from.
     */
    private static Context sContext;		// Static Context
    
    private PluginMode mPluginMode;		// Plugin mode
    
    private final RequestManager mRequestManager;
    
    /**
     * A request ends with either onResponse carrying the result, or onError with a code, a message
     * and a detail string.
     */
    public interface RequestCallback {
    	public void onResponse(IapResponse response);
    	public void onError(final String errCode, final String errMsg, final String errDetail);    	
    }
    
    private IapPlugin(Context context, String pluginMode) {
        mContext = context;
        sContext = context;
        
        // Plugin Mode
        mPluginMode = PluginMode.getInstance(pluginMode);
                
        PackageManager mPackageManager = mContext.getPackageManager();
        try {
			PackageInfo mPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			ApplicationInfo mApplicationInfo = mPackageInfo.applicationInfo;
			dataDir = mApplicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		// Created last, after dataDir is set, and receives this plugin.
		mRequestManager = RequestManager.create(this, context);
    }

    /**
     * pluginMode must not be null, since equalsIgnoreCase is called on it. "DEVELOPMENT" also
     * counts as development mode.
     */
    public static final IapPlugin getPlugin(Context context, String pluginMode) {
        if (pluginMode.equalsIgnoreCase(DEVELOPMENT_MODE))
            Toast.makeText(context, "개발용 서버와 연결되었습니다.", Toast.LENGTH_LONG).show();
        return new IapPlugin(context, pluginMode);
    }
    
	public void exit() {
		mRequestManager.exitGracefully();
	}
	
    
    /**
     * 본 함수는 api_version 및 결제 관련 정보를 입력받아 구매를 가능하도록 합니다.
     *
     * @param orderInfo 결제를 위해 필요한 주문정보입니다.
     * @return 결제 결과
     */
    public Bundle sendPaymentRequest(String orderInfo, RequestCallback callback) {
        // The three senders differ only in the request kind passed first ("payment", "command",
        // "command_test") and in whether the string holds order info or a request id.
        return mRequestManager.sendRequest("payment", orderInfo, callback);
    }
        
    public Bundle sendCommandRequest(String requestId, RequestCallback callback) {
        return mRequestManager.sendRequest("command", requestId, callback);
    }
    
    public Bundle sendCommandRequestTest(String requestId, RequestCallback callback) {
        return mRequestManager.sendRequest("command_test", requestId, callback);
    }
    
    
    public static boolean checkMetaData(int preference_version){
    	try{	
    		ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA);
        	Bundle aBundle = ai.metaData;
        	// Bundle.getInt returns 0 when the key is missing or does not hold an int.
        	apiVersion = aBundle.getInt("iap:api_version");
        	
        }catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	

    	// If the manifest holds 3 and preference_version is 3, this returns true. If the lookup
    	// fails, the previous apiVersion is compared instead.
    	if(apiVersion == preference_version)
    		return true;
    	else
    		return false;
    }
    
    
}
