/*
 * Robolectric tests of PayMainActivity, opened from the launcher's pay button, and of
 * PayReleaseActivity, which pays to pin the message whose id it gets. The channels come from
 * shop.payChannels, whose last three arguments turn alipay, WeChat and union pay on ("1") or off
 * ("0"). An alipay attempt records an unpaid order and shows "支付失败". WeChat without the client,
 * and union pay without its plugin, show dialogs. Each test starts a server and logs PHONE in
 * through MallActivityTest.login.
 */
package com.example.ppmap.ui.activity;

import static com.example.ppmap.ui.activity.MallActivityTest.PHONE;
import static com.example.ppmap.ui.activity.MallActivityTest.launcherIntent;
import static com.example.ppmap.ui.activity.MallActivityTest.waitFor;
import static com.example.ppmap.ui.activity.MallActivityTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.ppmap.R;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.util.PrefsUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack map frames: instrumenting them adds the frames the JVM's verifier needs
public class PayActivitiesTest {
    private static final String WX_NOT_INSTALLED = "微信客户端未安装或微信应用未打开，请确认安装微信或者已打开再试！";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        MallActivityTest.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * The latest dialog must be showing; its text is read from android.R.id.message.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void payMain_alipayUnpaidThenWechatNotInstalled() throws Exception {
        server.shop.payChannels("payserver", "1", "1", "0");
        final PayMainActivity a = Robolectric.buildActivity(PayMainActivity.class,
                launcherIntent(R.id.bt_main_pay, PayMainActivity.class)).setup().get();
        final RadioButton alipay = (RadioButton) view(a, R.id.radiobutton1);
        // When alipay is offered it becomes the checked choice once the channels arrive.
        waitFor(() -> alipay.isChecked());
        assertEquals(View.VISIBLE, view(a, R.id.Rel_wxpay).getVisibility());
        assertEquals(View.GONE, view(a, R.id.Rel_ylpay).getVisibility());
        assertEquals(View.VISIBLE, view(a, R.id.rl_promise).getVisibility());

        view(a, R.id.but_payment).performClick();
        waitForToast("支付失败");
        List<ShopRoutes.Order> orders = server.shop.orders(PHONE);
        // One order, left in state "0" (unpaid); MainActivity.payFinished stays false.
        assertEquals(1, orders.size());
        assertEquals("0", orders.get(0).state);
        assertFalse(MainActivity.payFinished);

        ((RadioButton) view(a, R.id.radiobutton2)).setChecked(true);
        view(a, R.id.but_payment).performClick();
        assertEquals(WX_NOT_INSTALLED, dialogMessage());
        // The not-installed dialog leaves the pay screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void payMain_noChoice_busy_unionPluginMissing() throws Exception {
        server.shop.payChannels("payserver", "0", "0", "1");
        PayMainActivity a = Robolectric.buildActivity(PayMainActivity.class).setup().get();
        waitFor(() -> view(a, R.id.Rel_ylpay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(a, R.id.Rel_alipay).getVisibility());

        view(a, R.id.but_payment).performClick();
        // Without a choice the screen only shows a toast.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        ((RadioButton) view(a, R.id.radiobutton3)).setChecked(true);
        view(a, R.id.but_payment).performClick();
        // A second tap while the first is still going shows the busy toast.
        view(a, R.id.but_payment).performClick();
        assertEquals("点击频繁，请稍后再试！", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("完成购买需要安装银联支付控件，是否安装？", dialogMessage());
        // The order created before the dialog belongs to the logged-in phone.
        assertEquals(PHONE, server.shop.orders(PHONE).get(0).phone);
    }

    @Test
    public void payMain_endedSession_payAgainOnceLoggedInAgain() throws Exception {
        server.shop.payChannels("payserver", "1", "0", "0");
        // The session is looked up by the saved token; expire ends it on the server.
        StubServer.Session session = server.session(PrefsUtil.getStringOrEmpty(RuntimeEnvironment.getApplication(), "token"));
        PayMainActivity a = Robolectric.buildActivity(PayMainActivity.class).setup().get();
        waitFor(() -> ((RadioButton) view(a, R.id.radiobutton1)).isChecked());
        server.expire(session);
        view(a, R.id.but_payment).performClick();
        // The tap on an ended session leads to a new session under the same token.
        waitFor(() -> server.session(session.token) != null);
        ShadowLooper.idleMainLooper();

        view(a, R.id.but_payment).performClick();
        waitForToast("支付失败");
        // Only the tap after the new login records an order.
        assertEquals(1, server.shop.orders(PHONE).size());
    }

    @Test
    public void pinPayment_wechatOnly_paysByWechat() throws Exception {
        // WeChat is the only channel, so the payment button uses it without a choice being made.
        server.shop.payChannels("pay", "0", "1", "0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayReleaseActivity.class)
                .putExtra("msgId", "42");
        PayReleaseActivity a = Robolectric.buildActivity(PayReleaseActivity.class, intent).setup().get();
        waitFor(() -> view(a, R.id.Rel_wxpay).getVisibility() == View.VISIBLE);
        view(a, R.id.but_payment).performClick();
        assertEquals(WX_NOT_INSTALLED, dialogMessage());
        // The WeChat attempt records no order.
        assertTrue(server.shop.orders(PHONE).isEmpty());
    }

    @Test
    public void pinPayment_alipayUnpaidThenWechatNotInstalled() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayReleaseActivity.class)
                .putExtra("msgId", "42");
        // No payChannels call here; the server's channels still make alipay the checked choice.
        final PayReleaseActivity a = Robolectric.buildActivity(PayReleaseActivity.class, intent).setup().get();
        assertEquals("100 元/10 天", ((TextView) view(a, R.id.text_mu)).getText().toString());
        assertEquals("中国手机寻人置顶费用", ((TextView) view(a, R.id.text_spname)).getText().toString());
        assertEquals("支付后，可以让你发布的信息置顶10天。", ((TextView) view(a, R.id.text_miaoshu)).getText().toString());
        final RadioButton alipay = (RadioButton) view(a, R.id.radiobutton1);
        waitFor(() -> alipay.isChecked());

        view(a, R.id.but_payment).performClick();
        waitForToast("支付失败");
        assertTrue(view(a, R.id.but_payment).isClickable());
        // The order's mem carries the message id as "msgId=42".
        assertEquals("msgId=42", server.shop.orders(PHONE).get(0).mem);

        ((RadioButton) view(a, R.id.radiobutton2)).setChecked(true);
        view(a, R.id.but_payment).performClick();
        assertEquals(WX_NOT_INSTALLED, dialogMessage());
        // The WeChat attempt adds no second order.
        assertEquals(1, server.shop.orders(PHONE).size());
    }
}
