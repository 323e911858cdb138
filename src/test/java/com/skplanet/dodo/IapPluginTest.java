/*
 * Robolectric tests that drive the whole request path. An app asks IapPlugin for a request, the
 * test builds the next started activity as IapWeb, and it plays the page by calling the IapLibrary
 * object registered on the WebView. It then checks the last loaded URL and what the recorder
 * callbacks wrote into answers. Further tests cover the back key, configuration changes, outside
 * apps, IAPFile, alerts, and a BillingService bound as the T-money service.
 */
package com.skplanet.dodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.skplanet.internal.dodo.IapFile;
import com.skplanet.internal.dodo.IapLibrary;
import com.skplanet.internal.dodo.PluginMode;
import com.skplanet.internal.dodo.RequestManager;
import com.tmoney.inapp.BillingService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Passed through unchanged, so tests compare it as whole text.
     */
    private static final String RESULT = "{\"method\":\"purchase\",\"result\":{\"code\":\"0000\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback adds one line, "name content" or "name error code msg detail", so the order
     * and count of answers can be asserted.
     */
    private final List<String> answers = new ArrayList<String>();

    // requests, as an app sends them

    @Test
    public void purchaseGoesThroughTheDevelopmentPageToTheCallback() throws Exception {
        // getInstance(mode) also makes this mode current. The address it returns is where the
        // loaded URL must start.
        String devPage = PluginMode.getInstance(IapPlugin.DEVELOPMENT_MODE).getPageAddress();
        IapPlugin plugin = IapPlugin.getPlugin(app, IapPlugin.DEVELOPMENT_MODE);
        assertEquals("개발용 서버와 연결되었습니다.", ShadowToast.getTextOfLatestToast());

        String order = "{\"pid\":\"0900001\",\"pname\":\"검\"}";
        Bundle sent = plugin.sendPaymentRequest(order, recorder("pay"));
        assertEquals(0, sent.getInt(IapPlugin.EXTRA_REQUEST_RESCODE));

        // sendPaymentRequest only records the activity start, and startWeb builds the screen from
        // that recorded intent.
        IapWeb web = startWeb();
        // The expected URL is the page, then ?, then the query, with the order URL-encoded and the
        // id the plugin returned.
        assertEquals(devPage + "?req.id=" + sent.getString(IapPlugin.EXTRA_REQUEST_ID)
                + "&req.method=payment&req.param=" + URLEncoder.encode(order, "UTF-8"), lastUrl(web));

        // The page's answer must reach the pay callback once the main looper is drained, and the
        // screen must finish.
        page(web).onPaymentResult("WEB", RESULT);
        idle();
        assertEquals(Collections.singletonList("pay " + RESULT), answers);
        assertTrue(web.isFinishing());
    }

    @Test
    public void commandAndTestCommandUseTheReleasePageAndTheirOwnCallbacks() {
        String page = PluginMode.getInstance(IapPlugin.RELEASE_MODE).getPageAddress();
        IapPlugin plugin = IapPlugin.getPlugin(app, IapPlugin.RELEASE_MODE);
        // Two screens run at the same time, each with its own request id and callback.
        plugin.sendCommandRequest("req-1", recorder("command"));
        IapWeb command = startWeb();
        plugin.sendCommandRequestTest("req-2", recorder("test"));
        IapWeb test = startWeb();

        assertTrue(lastUrl(command).startsWith(page + "?"));
        assertTrue(lastUrl(command).endsWith("&req.method=command&req.param=req-1"));
        assertTrue(lastUrl(test).endsWith("&req.method=command_test&req.param=req-2"));

        // The answers come back in reverse order yet still reach the matching callbacks, so lookup
        // goes by request id.
        page(test).onPaymentResult("WEB", "{\"n\":2}");
        page(command).onPaymentResult("WEB", "{\"n\":1}");
        idle();
        assertEquals(Arrays.asList("test {\"n\":2}", "command {\"n\":1}"), answers);
    }

    @Test
    public void afterExitAnAnswerReachesNoCallback() {
        IapPlugin plugin = IapPlugin.getPlugin(app, IapPlugin.RELEASE_MODE);
        plugin.sendPaymentRequest("{}", recorder("pay"));
        IapWeb web = startWeb();
        // exit() runs after the screen has started. The later answer must reach no callback, and
        // the screen must still finish.
        plugin.exit();

        page(web).onPaymentResult("WEB", RESULT);
        idle();
        assertTrue(answers.isEmpty());
        assertTrue(web.isFinishing());
    }

    @Test
    public void checkMetaDataComparesTheAppsApiVersion() {
        IapPlugin.getPlugin(app, IapPlugin.RELEASE_MODE);
        Bundle meta = new Bundle();
        meta.putInt("iap:api_version", 3);
        // The meta-data is put into the package info that the shadow package manager returns, so
        // checkMetaData sees the value 3.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        assertTrue(IapPlugin.checkMetaData(3));
        assertFalse(IapPlugin.checkMetaData(2));
    }

    @Test
    public void intentThatIsNotSecureFinishesAndLoadsNothing() {
        // This intent is built directly, not through SecureIntentMaker. The screen must finish
        // without loading any URL.
        Intent plain = new Intent(app, IapWeb.class).putExtra(IapPlugin.EXTRA_REQUEST_ID, "1");
        IapWeb web = Robolectric.buildActivity(IapWeb.class, plain).setup().get();
        assertTrue(web.isFinishing());
        assertNull(lastUrl(web));
    }

    @Test
    public void pageThatFailsToLoadGivesOnError() {
        String devPage = PluginMode.getInstance(IapPlugin.DEVELOPMENT_MODE).getPageAddress();
        IapWeb web = paymentScreen(IapPlugin.DEVELOPMENT_MODE);
        WebView browser = browser(web);
        // Calls the WebView client's error callback directly. The test expects onError with code
        // -101, the description as the message and the failing URL as the detail.
        shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "net::ERR_NAME_NOT_RESOLVED", devPage);

        assertEquals(Collections.singletonList("pay error -101 net::ERR_NAME_NOT_RESOLVED " + devPage), answers);
        assertTrue(web.isFinishing());
    }

    @Test
    public void appWithoutIapWebGetsAnErrorAndKeepsNoCallback() {
        // checkActivities(true) makes startActivity throw when nothing resolves the intent.
        // sendRequest then returns a nonzero code and leaves no stored callback.
        shadowOf(app).checkActivities(true);
        Bundle sent = IapPlugin.getPlugin(app, IapPlugin.RELEASE_MODE).sendPaymentRequest("{}", recorder("pay"));

        assertNotEquals(0, sent.getInt(IapPlugin.EXTRA_REQUEST_RESCODE));
        assertNull(RequestManager.getCallback(sent.getString(IapPlugin.EXTRA_REQUEST_ID)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // the payment screen: events, outside apps, IAPFile and alerts

    @Test
    public void backKeyTurnAndLanguageReachThePage() {
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        String loaded = lastUrl(web);
        // hasWeb(true) means the page lacks an IAPWeb object, so back loads nothing new. With
        // false, back is sent to IAPWeb.onEvent.
        page(web).hasWeb(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(loaded, lastUrl(web));

        page(web).hasWeb(false);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:window.IAPWeb.onEvent(\"key\",\"back\")", lastUrl(web));

        // A copy of the screen's configuration is changed one field at a time. Each change must
        // end in a matching onEvent call, and the language is reported as the code fr.
        Configuration config = new Configuration(web.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        web.onConfigurationChanged(config);
        assertEquals("javascript:window.IAPWeb.onEvent(\"orientation\",\"landscape\")", lastUrl(web));

        config.setLocale(Locale.FRENCH);
        web.onConfigurationChanged(config);
        assertEquals("javascript:window.IAPWeb.onEvent(\"lang\",\"fr\")", lastUrl(web));

        // Reported as requestCode,resultCode; RESULT_OK is -1, which gives 7,-1.
        web.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("javascript:window.IAPWeb.onEvent(\"activityResult\",\"7,-1\")", lastUrl(web));
    }

    @Test
    public void missingIspAppDialogGivesTheCancelResult() throws Exception {
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        // With activity checking on and no app for the ispmobile scheme, the client returns false
        // and shows a dialog. Its negative button must end the payment with result code 9100 and
        // finish the screen.
        shadowOf(app).checkActivities(true);
        WebView browser = browser(web);
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "ispmobile://pay?order=1"));

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, answers.size());
        assertEquals("9100", new JSONObject(answers.get(0).substring("pay ".length())).getJSONObject("result").getString("code"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void iapFileWritesAndReadsBack() {
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        // The same object the page's script calls under the name IAPFile.
        IapFile file = (IapFile) shadowOf(browser(web)).getJavascriptInterface("IAPFile");
        // read returns null before anything is written. The round trip must keep Korean text
        // intact through UTF-8.
        assertNull(file.read("receipt.txt"));
        assertTrue(file.write("receipt.txt", "영수증 1"));
        assertEquals("영수증 1", file.read("receipt.txt"));
    }

    @Test
    public void pageAlertShowsAndIsConfirmedOnOk() {
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        WebView browser = browser(web);
        final boolean[] confirmed = { false };
        // The listener records the boolean the alert reports when it ends. Pressing OK must make
        // it true.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(browser).getWebChromeClient().onJsAlert(browser, lastUrl(web), "잔액이 부족합니다.", result));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("잔액이 부족합니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    // the T-money app: balance and billing

    @Test
    public void balanceAndBillingComeBackFromTheTmoneyService() throws Exception {
        // Binding to the T-money action is routed to this local service. idle() lets the bind
        // finish before the page sends requests.
        BillingService service = new BillingService();
        ComponentName name = new ComponentName("com.tmoney.inapp", "com.tmoney.inapp.BillingService");
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.tmoney.action.TMONEY_INBILLING_SERVICE"));
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        idle();

        // Each answer arrives as a javascript:window.IAPWeb function call whose JSON echoes the
        // request id. The balance starts at 0.
        page(web).requestBalance("{\"id\":1}");
        JSONObject balance = pageAnswer(web, "onBalance");
        assertEquals(1, balance.getInt("id"));
        assertEquals(0, balance.getInt("balance"));

        // Amount 1000 against a balance of 0 stays unpaid. After setBalance(1500), the same amount
        // is paid and 500 remains.
        page(web).requestBilling("{\"id\":2,\"amount\":1000}");
        JSONObject unpaid = pageAnswer(web, "onBillingState");
        assertEquals(2, unpaid.getInt("id"));
        assertEquals(BillingService.STATE_UNPAID, unpaid.getInt("state"));

        service.setBalance(1500);
        page(web).requestBilling("{\"id\":3,\"amount\":1000}");
        JSONObject paid = pageAnswer(web, "onBillingState");
        assertEquals(3, paid.getInt("id"));
        assertEquals(BillingService.STATE_PAID, paid.getInt("state"));
        assertEquals(500, paid.getInt("balance"));
    }

    @Test
    public void withoutTheServiceThePageIsAnsweredWithOnlyTheId() throws Exception {
        // With no service registered, the page still gets an answer, and it carries only the id.
        IapWeb web = paymentScreen(IapPlugin.RELEASE_MODE);
        page(web).requestBalance("{\"id\":4}");
        assertEquals("{\"id\":4}", pageAnswer(web, "onBalance").toString());
        page(web).requestBilling("{\"id\":5,\"amount\":1000}");
        assertEquals("{\"id\":5}", pageAnswer(web, "onBillingState").toString());
    }

    /**
     * Tags every answer with name, so one test can tell several requests apart.
     */
    private IapPlugin.RequestCallback recorder(final String name) {
        return new IapPlugin.RequestCallback() {
            public void onResponse(IapResponse response) {
                answers.add(name + " " + response.getContentToString());
            }

            public void onError(String errCode, String errMsg, String errDetail) {
                answers.add(name + " error " + errCode + " " + errMsg + " " + errDetail);
            }
        };
    }

    /**
     * Sends a payment with the empty order {} in the given mode and returns its screen.
     */
    private IapWeb paymentScreen(String mode) {
        IapPlugin.getPlugin(app, mode).sendPaymentRequest("{}", recorder("pay"));
        return startWeb();
    }

    private IapWeb startWeb() {
        // Takes the intent the app last tried to start and runs that activity through setup().
        return Robolectric.buildActivity(IapWeb.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Assumes the WebView is the first child two levels below the content root's first child. A
     * change to IapWeb's layout breaks this.
     */
    private static WebView browser(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static IapLibrary page(IapWeb web) {
        return (IapLibrary) shadowOf(browser(web)).getJavascriptInterface("IAPLibrary");
    }

    /**
     * Drains the main looper first, since loads may be posted. Returns null when nothing was
     * loaded.
     */
    private static String lastUrl(IapWeb web) {
        idle();
        return shadowOf(browser(web)).getLastLoadedUrl();
    }

    /**
     * Strips the prefix and the closing parenthesis, so
     * javascript:window.IAPWeb.onBalance({"id":4}) gives {"id":4}. If another function was called,
     * it fails with the URL as the message.
     */
    private static JSONObject pageAnswer(IapWeb web, String function) throws Exception {
        String url = lastUrl(web);
        String prefix = "javascript:window.IAPWeb." + function + "(";
        assertTrue(url, url.startsWith(prefix));
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }

    /**
     * Runs every task queued on the main looper, so posted callbacks and loads happen before the
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
