/*
 * Shows a payment page in a WebView and connects it to native code and to an external billing
 * service. onCreate builds the layout and browser, binds the service, reads the request and
 * callback from the launching intent, and loads the page address with the request as a query
 * string. Page script reaches the IapLibrary object, which posts to MessageHandler. The handler
 * pushes events into the page, relays balance and billing requests to the bound service, and
 * delivers the final response before finishing. takeCallback ties each answer to
 * RequestManager.remove, so a stored callback is handed out only when that removal succeeds.
 */
package com.skplanet.dodo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.skplanet.internal.dodo.IapFile;
import com.skplanet.internal.dodo.IapLibrary;
import com.skplanet.internal.dodo.PluginMode;
import com.skplanet.internal.dodo.RequestManager;
import com.skplanet.internal.dodo.dev.DevChromeClient;
import com.skplanet.internal.dodo.util.RequestInfo;
import com.skplanet.pmss.secure.intent.SecureIntentResolver;
import com.tmoney.aidl.ITMoneyBillingService;
import com.tmoney.aidl.ITMoneyBillingServiceCallback;

import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>IapWeb</b>은 단말의 WebView 를 이용하여 결제 웹 페이지를 표시합니다.
 * JavaScript 와 Native 간 통신을 위해 <i>IAPLibrary</i> 및 <i>IAPFile</i>
 * 인터페이스를 제공합니다.
 */
public class IapWeb extends Activity {	
	
    /**
     * Created during construction of the activity, so its messages run on the activity's thread.
     * All script injected into the page and all service replies pass through it.
     */
    private MessageHandler mHandler = new MessageHandler(this);
    
    /** 브라우저. */
    private WebView mBrowser;
    
    /** 메인 프레임. */
    private LinearLayout mMainContatiner;
    
    /** 브라우저를 위한 프레임. */
    private LinearLayout mWebContainer;
    
    // readRequest 에서 설정됨
    private RequestInfo mRequest;
    /**
     * Looked up by request id in readRequest. It is handed out only through takeCallback.
     */
    private IapPlugin.RequestCallback mCallback;
	
    /**
     * The last seen orientation and locale. onConfigurationChanged compares against them so that
     * only real changes become page events.
     */
    private int mOrientation;
    private Locale mLocale;
	/**
	 * bindInteract joins these into the service intent's data URI as SCHEMA + package name + "/" +
	 * PURCHSE.
	 */
	private final String SCHEMA = "intmoneybilling://";
	private final String PURCHSE = "1";
	
	// MobileISP적용.
	private AlertDialog alertIsp;
	private Context mContext;
	private ProgressDialog mDialog;
	/**
	 * Tracks whether mDialog is showing. This lets onPageStarted open just one loading dialog and
	 * onPageFinished dismiss it just once, even across redirects.
	 */
	private boolean isDialogOn = false;

	private PluginMode mPluginMode;
	
	private IapLibrary mLibrary;

	private ITMoneyBillingService mTMoneyService;

	/**
	 * The same instance is registered when the service connects and unregistered in
	 * unbindInteract.
	 */
	private final TMoneyCallback mTMoneyCallback = new TMoneyCallback(this); 
	
	// international
	private final static LinkedHashMap<String, String> _koMap = new LinkedHashMap<String, String>();
    private final static LinkedHashMap<String, String> _enMap = new LinkedHashMap<String, String>();
    
	static {
        // loading message
        _koMap.put("loading", "페이지 로딩중입니다. 잠시만 기다려주세요.");
        _enMap.put("loading", "Now Loading...... Please wait.");
    }
	
	/**
	 * A default locale of exactly ko or ko_KR gives Korean; any other, such as ko_KP or en_US,
	 * gives English. A key missing from the chosen map gives null.
	 */
	private final String getString(final String key){
        if (Locale.KOREAN.equals(Locale.getDefault()) || Locale.KOREA.equals(Locale.getDefault())){
            return _koMap.get(key);
        }
        return  _enMap.get(key);
    }

	
	/**
     * If the activity is being initialized after having been previously
     * shutdown then this Bundle contains the data it most recently supplied in
     * {@link #onSaveInstanceState}. Note: Otherwise it is null.
     *
     * @see android.app.Activity#onCreate(Bundle)
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mContext = getApplicationContext();
        
        alertIsp = new AlertDialog.Builder(IapWeb.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("알림")
        .setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다.\nT store로 이동하셔서 자동으로 설치를 받으시겠습니까?")
        // positive button
        .setPositiveButton("설치", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// T store 설치다운로드창
        		Intent i = new Intent();
        		// Launches an external activity by explicit package and class name, passing the
        		// extras it reads.
        		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		i.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
        		i.setAction("COLLAB_ACTION");
        		i.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000025711/0/PAYMENT".getBytes());
        		i.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
        		startActivity(i);
        		
        		// 의도적으로 결제 결과값을 만들어 냄.
            	JSONObject mJSONObject = new JSONObject();
            	JSONObject mJSONObjectResult = new JSONObject();
            	
            	try {
    				mJSONObject.put("api_version", "1");
    				mJSONObject.put("identifier", "0000000000000");
    				mJSONObject.put("method", "purchase");
    				
    				mJSONObjectResult.put("code", "9100");
    				mJSONObjectResult.put("message", "결제가 취소되었습니다. 다시 결제하여 주십시오.");
    				
    				mJSONObject.put("result", mJSONObjectResult);
            		
            		// onPaymentResult에 직접 전달함
            		mLibrary.onPaymentResult("SYSTEM", mJSONObject.toString());
    			} catch (JSONException e) {
    				e.printStackTrace();
    				
                    // If the JSON cannot be built, no result is sent and the activity just
                    // finishes.
                    IapWeb.this.finish();
    			}
        	}
        })
        // negative button
        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
        	// Shows a toast, then sends the same canceled result as the install button.
        	public void onClick(DialogInterface dialog, int which) {
        		Toast.makeText(IapWeb.this, "결제를 취소하셨습니다.", Toast.LENGTH_SHORT).show();
        		
        		// 의도적으로 결제 결과값을 만들어 냄.
            	JSONObject mJSONObject = new JSONObject();
            	JSONObject mJSONObjectResult = new JSONObject();
            	
            	try {
    				mJSONObject.put("api_version", "1");
    				mJSONObject.put("identifier", "0000000000000");
    				mJSONObject.put("method", "purchase");
    				
    				mJSONObjectResult.put("code", "9100");
    				mJSONObjectResult.put("message", "결제가 취소되었습니다. 다시 결제하여 주십시오.");
    				
    				mJSONObject.put("result", mJSONObjectResult);
            		
            		// onPaymentResult에 직접 전달함
            		mLibrary.onPaymentResult("SYSTEM", mJSONObject.toString());
    			} catch (JSONException e) {
    				e.printStackTrace();
    				
                    IapWeb.this.finish();
    			}
        	}
        })
        .create();
        
        // setupScreen must run before setupBrowser, because it creates the mBrowser that
        // setupBrowser configures.
        setupConfiguration();
        setupScreen();
        setupBrowser();

        setContentView(mMainContatiner);
        
        // When the activity is recreated, binding and request loading are skipped and
        // onRestoreInstanceState restores the page instead.
        if (savedInstanceState != null) return;

        bindInteract();
        
        if (!readRequest(getIntent())) {
        }
        
        // 요청 정보를 넘긴다.
        if (!loadRequest(mRequest.toQuery())) {
        }
    }

    /**
     * 액티비티 종료 시 브라우저를 해제하고 서비스 연결을 끊습니다.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The browser is detached from its parent before it is destroyed. The library is then shut
        // down and the service unbound.
        if (mBrowser != null) {
            ViewGroup parent = (ViewGroup) mBrowser.getParent();
            if (parent != null) {
            	parent.removeView(mBrowser);
            }
        	mBrowser.removeAllViews();
            mBrowser.destroy();
        }
        
        mLibrary.exitGracefully();
        unbindInteract();
    }
    
    
    /**
     * Override
     * activity 가 일시 멈춤 상태가 될때
     */
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Override
     * activity 가 시작될때
     */
    @Override
    protected void onResume() {    
    	super.onResume();
    }
    
    /**
     * Override
     * activty 가 start 될때 
     */
    @Override
    protected void onStart() { 
    	super.onStart();	
    }

    /**
     * Override
     * activity 가 stop 될때 
     */
    @Override
    protected void onStop() {    	
    	super.onStop();
    }

    
    
    /**
     * 액티비티 상태가 복원될 때 호출되며 브라우저 상태를 복원합니다.
     *
     * @param savedInstanceState 저장된 상태 정보
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Restores the page state that onSaveInstanceState stored in the same bundle.
    	mBrowser.restoreState(savedInstanceState); 
    }
    
    /**
     * 액티비티 상태를 저장해야 할 때 호출되며 브라우저 상태를 저장합니다.
     *
     * @param outState 저장하고자 하는 상태 정보
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        mBrowser.saveState(outState);
    }
    
    /**
     * Configuration을 설정한다.
     *
     */
    private void setupConfiguration() {
    	/*
    	 * Configuration에 대한 설정.
    	 */
    	Configuration cf = getResources().getConfiguration();
    	mOrientation = cf.orientation;
    	mLocale = cf.locale;
    	
    	// loadRequest uses this mode's page address to load the page, and sendError uses it as the
    	// error detail.
    	mPluginMode = PluginMode.getInstance();
    }
    
    private void setupScreen() {
    	
    	// The outer container fills the screen with weight 1, and the browser sits in an inner
    	// container at index 0.
    	final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
    	mMainContatiner = new LinearLayout(this);
    	mMainContatiner.setOrientation(LinearLayout.VERTICAL);
    	mMainContatiner.setLayoutParams(params); 
    	
    	final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    	mWebContainer = new LinearLayout(this);
    	mWebContainer.setLayoutParams(params2); 

    	mBrowser = new WebView(this);
    	mBrowser.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));    	
    	mWebContainer.addView(mBrowser);
    	
    	mMainContatiner.addView(mWebContainer, 0);
	}
    
    
    private void setupBrowser() {
        final WebSettings ws = mBrowser.getSettings();
        /* 
         * JavaScript를 실행
         */
        ws.setJavaScriptEnabled(true);
        
        /*
         * 이미지들을 자동으로 가져옴
         */
        ws.setLoadsImagesAutomatically(true);
        // Passwords are not saved. An empty user agent value makes the WebView use its default.
        // DOM storage and a database in the app-private "databases" directory are enabled, and
        // caching is off so every load goes to the network.
        ws.setSavePassword(false);
        ws.setUserAgentString(null);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
        ws.setCacheMode(ws.LOAD_NO_CACHE);
        
        mBrowser.setVerticalScrollbarOverlay(true);
        
        mBrowser.setScrollbarFadingEnabled(true);
        
        // Library 생성
        mLibrary = new IapLibrary(this, mBrowser, mHandler);
        
		// 브라우저와 Native간 상호작용을 위해 필요한 Interface 제공.
        mBrowser.addJavascriptInterface(mLibrary, "IAPLibrary");
        // IAPFile 제공.
        mBrowser.addJavascriptInterface(new IapFile(this),"IAPFile");
        // mViewClient is set by a field initializer, which runs before onCreate, so it is not null
        // here.
        mBrowser.setWebViewClient(mViewClient);

        mBrowser.setWebChromeClient(new DevChromeClient(this));
    }

    private WebViewClient mViewClient = new WebViewClient() {
    	/*
    	 * 인증서 오류 시 연결을 중단함
    	 */
    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	    // Any certificate error cancels the load.
    	    handler.cancel();
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every error code is reported as -101 with the WebView's description. sendError then
            // answers the callback and finishes.
            switch (errorCode) {
                default:
                	IapWeb.this.sendError(-101, description);
            }
    	}
    	
        @Override
        public void onPageFinished(WebView view, String url) {
        	if (isDialogOn) {
        		mDialog.dismiss();	
            	isDialogOn =false;
        	}
        	
			super.onPageFinished(view, url);

			// After each page loads, the page reports to IAPLibrary.hasWeb, passing true when it
			// defines no window.IAPWeb. onPageStarted resets this with false.
			mBrowser.loadUrl("javascript:window.IAPLibrary.hasWeb(window.IAPWeb == undefined)");
        }
        
    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		if (!isDialogOn) {
        		// The dialog can be canceled, so the user can dismiss it while a page is still
        		// loading.
        		mDialog = ProgressDialog.show(IapWeb.this, null, getString("loading"));
        		mDialog.setCancelable(true);
            	
            	isDialogOn =true;
    		}
    		
			super.onPageStarted(view, url, favicon);
			
			mLibrary.hasWeb(false);
        }
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// "intmoney:" links open an external activity in a new task. http, https and
    		// javascript URLs load in this browser. Anything else is parsed as an intent URI.
    		if (url.startsWith("intmoney:")) {
    			Uri uri = Uri.parse(url);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			IapWeb.this.startActivity(intent);
    			return true;
    		} else if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) { 
    			view.loadUrl(url);
    			return true;
    		} else {
    			Intent intent;
    			try {
    				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
    			} catch (URISyntaxException e) {
    				// A URL that cannot be parsed returns false, so the WebView handles it itself.
    				return false;
    			}
    			
	    		// Rebuilds a plain ACTION_VIEW intent from the data string alone, so the parsed
	    		// intent's component, extras and flags are not used.
	    		Uri uri = Uri.parse(intent.getDataString());
    			intent = new Intent(Intent.ACTION_VIEW, uri);
    			
    			try {
		    		IapWeb.this.startActivity(intent);
		    		
		    		if (url.startsWith("ispmobile:://")) {
		            }
		    		
			    } catch (ActivityNotFoundException e) {
			    	if (url.startsWith("ispmobile://")) {
			    		view.loadData("<html><body></body></html>", "text/html", "euc-kr");
			    		// ISP 설치 안내
			    		alertIsp.show();
			    		return false;
			    	}
			    }
    		}
    		
    		return true;
    	}
    };

    /**
     * onKeyDown
     *
     * @return 처리 여부
     */
    @Override
    @JavascriptInterface
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always counts as handled, so it never closes the activity directly. When
		// checkIapWebInstance is false, back goes to the page as the event ("key", "back").
		// Otherwise the browser steps back if it can.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!mLibrary.checkIapWebInstance())
				sendEvent("key", "back");
			else
				if (mBrowser.canGoBack()) mBrowser.goBack();
				
			return true;
		}

		return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Configuration 이 변경될 때 화면 방향 및 언어 변경을 이벤트로 전달합니다.
     *
     * @param newConfig 새 Configuration 정보
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Only landscape and portrait are sent, but the new orientation is stored either way.
    	// Turning from portrait to landscape sends ("orientation", "landscape").
    	if (mOrientation != newConfig.orientation) {
    		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			sendEvent("orientation", "landscape");
    		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    			sendEvent("orientation", "portrait");
    		}
    		
    		mOrientation = newConfig.orientation;
    	}
    	
    	// Only the language code is sent, for example ("lang", "en") when switching to an English
    	// locale.
    	if(!mLocale.equals(newConfig.locale)) {
    		sendEvent("lang", newConfig.locale.getLanguage());
    		mLocale =  newConfig.locale;
    	} 
    }
    
    /*
     * TMoney Service Library.
     */

    /**
     * 티머니 결제 서비스에 연결합니다.
     */
    private void bindInteract() {
    	Intent serviceIntent = new Intent("com.tmoney.action.TMONEY_INBILLING_SERVICE");
		serviceIntent.setComponent(new ComponentName("com.tmoney.inapp", "com.tmoney.inapp.BillingService"));
		
		// 서비스가 존재하는지 확인
		if(getPackageManager().resolveService(serviceIntent, 0) == null) return;
    	
    	serviceIntent.setData(Uri.parse(SCHEMA + getPackageName() + "/" + PURCHSE));
    	
    	try {
			bindService(serviceIntent, mTMoneyConnection, Context.BIND_AUTO_CREATE);
		} catch(SecurityException e) {
			e.printStackTrace();
			
			// On a SecurityException, the update toast is shown only if the service's package is
			// installed.
			if(isInstalledApplication("com.tmoney.inapp")){
				// 업데이트 문구 표시
				Toast.makeText(mContext, "모바일 티머니로 결제하기 위해 업데이트가 필요합니다. T 스토어에서 모바일 티머니 앱을 업데이트 해주시기 바랍니다.", Toast.LENGTH_LONG).show();
			}
		}
     }
    
    /**
     * 특정 application이 기설치 되었는지 여부
     * @param packageName
     * @return
     */
    private boolean isInstalledApplication(String packageName){
    	PackageManager packageManager = getPackageManager(); 
        try { 
            // Lookup succeeds only when the package is installed; otherwise the exception leads to
            // false.
            packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) { 
            e.printStackTrace();
        }
        return false; 
    
    } 
    
    private void unbindInteract() {
    	// Unregisters the callback before unbinding. Errors are ignored, including the one
    	// unbindService throws when bindInteract returned early without binding.
    	try {
        	// unregisterCallback
        	if (mTMoneyService != null)
        		mTMoneyService.unregisterCallback(mTMoneyCallback);
        	
			unbindService(mTMoneyConnection);
        } catch (Exception e) {
        	// 연결 해제 중 오류는 무시함
        }
    	
    }
 
    /**
     * 요청 처리 실패를 앱에 알리고 종료합니다.
     */
    private boolean sendError(final int errorCode, final String message) {
        // Passes the code as a string and the page address as the detail. The activity always
        // finishes, and the return value tells whether a callback received the error.
        IapPlugin.RequestCallback callback = takeCallback();
        if (callback != null)
            callback.onError(String.valueOf(errorCode), message, mPluginMode.getPageAddress());
        finish();
        return callback != null;
    }

    /**
     * 요청 정보를 결제 페이지에 넘깁니다.
     */
    private synchronized boolean loadRequest(final String request) {
        // A null query loads nothing and returns false.
        if (request == null) return false;
        mBrowser.loadUrl(mPluginMode.getPageAddress() + "?" + request);
        return true;
    }

    /**
     * 페이지에 이벤트를 전달합니다.
     */
    private void sendEvent(final String evtName, String evtData) {
        // Each argument is JSON-quoted, so sendEvent("lang", "en") posts
        // window.IAPWeb.onEvent("lang","en") for MSG_A2W to run.
        mHandler.sendPacket(MessageHandler.MSG_A2W, "window.IAPWeb.onEvent(" + JSONObject.quote(evtName) + "," + JSONObject.quote(evtData) + ")");
    }

    /**
     * SecureIntent 의 요청과 callback 을 가져옵니다. 그 외의 intent 는 종료합니다.
     */
    private boolean readRequest(final Intent intent) {
        try {
            // Unwraps the secured intent to read the id, method and parameter. Any exception
            // leaves an empty RequestInfo and finishes the activity.
            Intent i = SecureIntentResolver.getOriginalIntent(intent);
            String id = i.getStringExtra(IapPlugin.EXTRA_REQUEST_ID);
            mRequest = new RequestInfo(id, i.getStringExtra(RequestInfo.EXTRA_METHOD), i.getStringExtra(RequestInfo.EXTRA_PARAM));
            mCallback = RequestManager.getCallback(id);
            return true;
        } catch (Exception e) {
            mRequest = new RequestInfo();
            finish();
            return false;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes reach the page, as text such as "5,-1". The returned intent is not
        // passed on.
        sendEvent("activityResult", requestCode + "," + resultCode);
    }

    /**
     * @return 아직 응답하지 않은 요청의 callback, 없으면 null
     */
    private IapPlugin.RequestCallback takeCallback() {
        // Returns mCallback only when RequestManager.remove reports the id as removed, and null
        // otherwise.
        return RequestManager.remove(mRequest.getId()) ? mCallback : null;
    }
        
    
    /**
     * 서비스 연결을 위한 인터페이스
     */
	private ServiceConnection mTMoneyConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder and registers mTMoneyCallback. A RemoteException here leaves the
			// service set but unregistered.
			mTMoneyService = ITMoneyBillingService.Stub.asInterface(service);
			try {
				mTMoneyService.registerCallback(mTMoneyCallback);
			} catch (RemoteException e) {}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the service makes later billing messages get bare replies.
			mTMoneyService = null;
		}
	};
    
    /**
     * 브라우저와 결제 서비스 간 메시지를 처리하는 핸들러입니다.
     */
    static final class MessageHandler extends Handler implements IapLibrary.MessageSender {
    	/**
    	 * Each name reads as source-to-target: A is the activity, W the web page, R the reply to
    	 * the app, and T the billing service. Requests are x01 and their responses x02.
    	 */
    	static final int MSG_A2W = 101;	// Activity to Web
    	
    	static final int MSG_W2R = 201;	// Web to Reply
    	
    	static final int MSG_W2T_BALANCE_REQUEST = 301;
    	static final int MSG_T2W_BALANCE_RESPONSE = 302;
    	
    	static final int MSG_W2T_BILLING_REQUEST = 311;
    	static final int MSG_T2W_BILLING_RESPONSE = 312;
    	
		private final IapWeb mWeb;
		
		MessageHandler(IapWeb web) {
			mWeb = web;
		}
        
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_A2W:
				// msg.obj holds script text, which runs in the page as a javascript: URL.
				mWeb.mBrowser.loadUrl("javascript:" + msg.obj);
				break;
			case MSG_W2R:
				// The final response finishes the activity whether or not a callback was still
				// waiting.
				IapPlugin.RequestCallback callback = mWeb.takeCallback();
				if (callback != null) callback.onResponse(new IapResponse((String) msg.obj));
				mWeb.finish();
				break;
			case MSG_W2T_BALANCE_REQUEST:
			case MSG_W2T_BILLING_REQUEST:
				// The request id comes from the data bundle. With a connected service the request
				// is forwarded and the case ends. Without one, or after a RemoteException, a
				// bundle holding only the id is sent back on the matching response code, for
				// example 301 gets 302.
				int id = msg.getData().getInt("id");
				try {
					if (mWeb.mTMoneyService != null) {
						if (msg.what == MSG_W2T_BALANCE_REQUEST) mWeb.mTMoneyService.requestBalance(id, msg.getData());
						else mWeb.mTMoneyService.requestBilling(id, msg.getData());
						break;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// 서비스가 없으면 id 만으로 바로 응답함
				Bundle only = new Bundle();
				only.putInt("id", id);
				sendData(msg.what == MSG_W2T_BALANCE_REQUEST ? MSG_T2W_BALANCE_RESPONSE : MSG_T2W_BILLING_RESPONSE, only);
				break;
			case MSG_T2W_BALANCE_RESPONSE:
				// The service's bundle reaches the page as one JSON object argument.
				mWeb.mBrowser.loadUrl("javascript:window.IAPWeb.onBalance(" + toJson(msg.getData()) + ")");
				break;
			case MSG_T2W_BILLING_RESPONSE:
				mWeb.mBrowser.loadUrl("javascript:window.IAPWeb.onBillingState(" + toJson(msg.getData()) + ")");
				break;
			}
		}
		
		public void sendPacket(final int id, final String packet) {
			// The packet string travels as msg.obj, which is what MSG_A2W runs.
			sendMessage(obtainMessage(id, packet));
		}

		public void sendData(final int id, final Bundle data) {
			Message msg = obtainMessage(id);
			msg.setData(data);
			sendMessage(msg);
		}

		/**
		 * Each bundle value is converted with JSONObject.wrap. A key whose put fails is skipped.
		 */
		private static String toJson(Bundle data) {
			JSONObject json = new JSONObject();
			for (String key : data.keySet()) {
				try {
					json.put(key, JSONObject.wrap(data.get(key)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json.toString();
		}
	}
    
    /**
     * Receives results from the billing service, copies them into bundles and posts them to the
     * handler, so the page is updated only from the handler's thread.
     */
    static final class TMoneyCallback extends ITMoneyBillingServiceCallback.Stub {
		private final IapWeb mWeb;

		TMoneyCallback(IapWeb web) {
			mWeb = web;
		}
		
		public void init() throws RemoteException {}

		public void onBalance(final int id, final Bundle data) throws RemoteException {
			Bundle answer = new Bundle(data);
			// Written after copying, so this id replaces any "id" already in the service's data.
			answer.putInt("id", id);
			mWeb.mHandler.sendData(MessageHandler.MSG_T2W_BALANCE_RESPONSE, answer);
		}
		
		public void onBillingState(final int id, final int state, final int reason, final int userSeq, final String sign, final Bundle extras) throws RemoteException {
			// The extras are copied first, then the id, state, reason, userSeq and sign values
			// overwrite any keys of the same name.
			Bundle answer = new Bundle(extras);
			answer.putInt("id", id);
			answer.putInt("state", state);
			answer.putInt("reason", reason);
			answer.putInt("userSeq", userSeq);
			answer.putString("sign", sign);
			mWeb.mHandler.sendData(MessageHandler.MSG_T2W_BILLING_RESPONSE, answer);
		}
    }
}
