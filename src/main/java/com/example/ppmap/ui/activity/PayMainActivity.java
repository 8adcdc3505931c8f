/*
 * Shows a payment screen that offers up to three payment channels, lets the user pick one and
 * starts a payment through the matching SDK. onCreate binds the views, asks the server which
 * channels to show through loadPayInfo, maps the radio group to selectedPayType and wires the pay
 * button to a switch over that value. Each channel first posts to the server for order data, then
 * hands it to the Alipay PayTask, the WeChat IWXAPI or the UnionPay plugin. Alipay results return
 * through resultHandler and UnionPay results through onActivityResult; on success
 * MainActivity.payFinished is set and the activity finishes. The shared payReady flag blocks
 * further clicks until the current attempt ends.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Call;
import okhttp3.Request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.ppmap.R;
import com.example.ppmap.http.ApiClient;
import com.example.ppmap.http.RequestHelper;
import com.example.ppmap.http.SessionCallback;
import com.example.ppmap.ui.MainActivity;
import com.example.ppmap.ui.config.PayConstants;
import com.example.ppmap.ui.mode.FieldMode;
import com.example.ppmap.util.ParamCodec;
import com.example.ppmap.util.PayResult;
import com.example.ppmap.util.PrefsUtil;
import com.example.ppmap.util.SignUtil;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMainActivity extends AppCompatActivity {

    private String logTag = "PayMainActivity:";
    private IWXAPI wxApi;
    private boolean initFlag = true;
    /**
     * Click guard: onClick clears it when a payment starts, and it is set back to true on each
     * failure path, in the Alipay result handler, on any WeChat server response, on UnionPay
     * responses other than a successful plugin start, and in onActivityResult.
     */
    private boolean payReady = true;

    private RelativeLayout alipayLayout, wxpayLayout, ylpayLayout,promiseLayout;
    private TextView alipayTip, wxpayTip;
    private RadioGroup payTypeGroup;
    private RadioButton alipayRadio, wxpayRadio, ylpayRadio;
    /**
     * -1 means no channel chosen and falls to the default branch of the click switch; the radio
     * listener sets 0, 1 or 2.
     */
    private Integer selectedPayType = -1;
    private Button payButton;

    private final String payMode = "00";        //支付环境  00 - 正式环境; 01 - 测试环境
    /**
     * Built at the end of onCreate; receives the Alipay result string from the payment thread as a
     * message with what == 1.
     */
    private Handler resultHandler;

    // 这个函数用于过滤一些当前微信版本不支持的支付功能
    public static boolean isWxPaySupported(Context context, IWXAPI wxApi) {
        // getWXAppSupportAPI reports the API level of the installed client, and the method returns
        // true only when that level is at least the threshold below.
        int wxVersion = wxApi.getWXAppSupportAPI();
        if (wxVersion >= 0x22000001) {        // 支持的 API 版本须不低于 570425345
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the configured channel type and shows the channel rows the server enables. A response
     * such as {"succ":"true","data":{"flagk":"1","flagv":"0","paramsv":"1"}} shows the Alipay and
     * UnionPay rows and checks Alipay. Any succ other than "true" falls back to showing and
     * checking only Alipay.
     */
    private void loadPayInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("type", PayConstants.payChannel);
        ApiClient.sendRequest("http://www.payserver.example:8080/lanpada/info/payinfo",
                new ApiClient.JsonCallback<String>() {
                    @Override
                    public void onFailure(Request request, Exception e) {

                    }

                    @Override
                    public void onSuccess(String response) {
                        LogUtil.logInfo(logTag, "支付按钮隐藏：" + response);
                        try {
                            // A missing key makes getString throw JSONException, which is caught
                            // below, so flags after the missing one are never applied.
                            JSONObject jsonObject = new JSONObject(response);
                            String succ = jsonObject.getString("succ");
                            if(succ.equals("true")){
                                JSONObject dataJson = (JSONObject) jsonObject.get("data");
                                String flagk = dataJson.getString("flagk");
                                if(flagk.equals("1")){
                                    alipayRadio.setVisibility(View.VISIBLE);
                                    alipayLayout.setVisibility(View.VISIBLE);
                                    alipayTip.setVisibility(View.VISIBLE);
                                    // Checking a button inside the RadioGroup fires its
                                    // OnCheckedChangeListener, if it is registered by then, which
                                    // sets selectedPayType to 0 so the button works without a
                                    // manual choice.
                                    alipayRadio.setChecked(true);
                                }
                                String flagv = dataJson.getString("flagv");
                                if(flagv.equals("1")){
                                    wxpayRadio.setVisibility(View.VISIBLE);
                                    wxpayLayout.setVisibility(View.VISIBLE);
                                    wxpayTip.setVisibility(View.VISIBLE);
                                }
                                if("1".equals(dataJson.getString("paramsv"))){
                                    ylpayRadio.setVisibility(View.VISIBLE);
                                    ylpayLayout.setVisibility(View.VISIBLE);
                                }
                            }else {
                                alipayRadio.setVisibility(View.VISIBLE);
                                alipayLayout.setVisibility(View.VISIBLE);
                                alipayTip.setVisibility(View.VISIBLE);
                                alipayRadio.setChecked(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset before the null check, so the button is enabled again even when the plugin returns
        // no intent.
        payReady = true;
        if (data == null) {
            return;
        }
        String msg = "";
        /*
        * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
        */
        String str = data.getExtras().getString("pay_result");
        if (str.equalsIgnoreCase("success")) {
            msg = "支付成功";
            ToastUtil.show(this, msg);
            // Static flag on MainActivity, set before finish() so it is already true when control
            // returns there.
            MainActivity.payFinished = true;
            finish();
        } else if (str.equalsIgnoreCase("fail")) {
            msg = "支付失败";
            ToastUtil.show(this, msg);
        } else if (str.equalsIgnoreCase("cancel")) {
            msg = "用户取消了支付";
            ToastUtil.show(this, msg);
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pay_release);
        // The app id comes from preferences under "wxappid", with an empty string when it has not
        // been saved.
        wxApi = WXAPIFactory.createWXAPI(this,
                PrefsUtil.getStringOrDefault(getApplicationContext(), "wxappid", ""));
        alipayLayout = (RelativeLayout) findViewById(R.id.Rel_alipay);
        wxpayLayout = (RelativeLayout) findViewById(R.id.Rel_wxpay);
        ylpayLayout = (RelativeLayout) findViewById(R.id.Rel_ylpay);
        alipayTip = (TextView) findViewById(R.id.tview);
        wxpayTip = (TextView) findViewById(R.id.tview0);
        payTypeGroup = (RadioGroup) findViewById(R.id.radiogroup1);
        TextView text_mu = (TextView) findViewById(R.id.text_mu);
        alipayRadio = (RadioButton) findViewById(R.id.radiobutton1);
        wxpayRadio = (RadioButton) findViewById(R.id.radiobutton2);
        ylpayRadio = (RadioButton) findViewById(R.id.radiobutton3);
        TextView text_spname = (TextView) findViewById(R.id.text_spname);
        TextView text_miaoshu = (TextView) findViewById(R.id.text_miaoshu);

        promiseLayout = (RelativeLayout)(findViewById(R.id.rl_promise));
        promiseLayout.setVisibility(View.VISIBLE);
        // The channel request is asynchronous, so the rows may appear after the listeners below
        // are set; until then no payment row is revealed by this code.
        loadPayInfo();
        // Product price, title and description come from FieldMode only when MainActivity reports
        // role data; otherwise the layout's own texts stay.
        if (MainActivity.hasRoleInfo) {
            text_mu.setText(FieldMode.getRolePrice());
            text_spname.setText(FieldMode.getRoleTitle());
            text_miaoshu.setText(FieldMode.getRoleContent());
        }
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Maps each radio id to the index used by the click switch: radiobutton1 to 0
                // (Alipay), radiobutton2 to 1 (WeChat), radiobutton3 to 2 (UnionPay); unknown ids
                // leave the previous value.
                switch (id) {
                    case R.id.radiobutton1:
                        selectedPayType = 0;
                        break;
                    case R.id.radiobutton2:
                        selectedPayType = 1;
                        break;
                    case R.id.radiobutton3:
                        selectedPayType=2;
                        break;
                    default:
                        break;
                }
            }
        });
        payButton = (Button) findViewById(R.id.but_payment);
        payButton.setOnClickListener(new View.OnClickListener() {
            private AlertDialog wxDialog;
            // Read once, when the listener is created in onCreate, so a phone number saved later
            // is not seen until the activity is created again.
            private String phone = PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", "");

            @Override
            public void onClick(final View v) {
                // A second click while a request or payment is running is refused with a toast
                // instead of starting another order.
                if (!payReady) {
                    Toast.makeText(getApplicationContext(), "点击频繁，请稍后再试！", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    payReady = false;
                }
                switch (selectedPayType) {
                    case 0:
                        //支付宝支付
                        if (!phone.equals("")) {
                            String url = "http://www.payserver.example:8080/lanpada/api/v1/pay/ali/1/toPay";
                            String extNetRootUrl = PrefsUtil.getStringOrEmpty(getApplicationContext(), "payUrl");
                            // A non-empty "payUrl" preference replaces the default api/v1/pay path
                            // segment; for example a payUrl of "a/b" makes the path
                            // lanpada/a/b/ali/1/toPay on the same host.
                            if (!"".equals(extNetRootUrl)) {
                                url = "http://www.payserver.example:8080/lanpada/"+ extNetRootUrl  +"/ali/1/toPay";
                            }
                            Map<String, String> params = new HashMap<String, String>();
                                RequestHelper.postForm(true, url, params, new SessionCallback() {
                                    @Override
                                    public void onFailure(Call call, Exception e, int id) {
                                        payReady = true;
                                        ToastUtil.show(PayMainActivity.this, "网络开小差了");
                                    }

                                    @Override
                                    public void onSuccess(String response, int id) {
                                        LogUtil.logInfo(logTag, "支付宝支付：" + response);
                                        try {
                                            JSONObject jo = new JSONObject(response);
                                            String succ = jo.getString("succ");
                                            // On success the data field holds the order string
                                            // that PayTask expects; any other succ value shows the
                                            // server's code.
                                            if (succ.equals("true")) {
                                                final String orderInfo = jo.getString("data");
                                                // pay blocks until the payment flow ends, so it runs
                                                // on a new thread and passes its result to
                                                // resultHandler, which delivers it on the thread
                                                // that created the handler.
                                                Runnable payRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PayTask alipay = new PayTask(PayMainActivity.this);
                                                        String result = alipay.pay(orderInfo, true);
                                                        Message msg = new Message();
                                                        // Must match case 1 in resultHandler, or the result
                                                        // is ignored and payReady stays false.
                                                        msg.what = 1;
                                                        msg.obj = result;
                                                        resultHandler.sendMessage(msg);
                                                    }
                                                };
                                                Thread payThread = new Thread(payRunnable);
                                                payThread.start();
                                            } else {
                                                String code = jo.getString("code");
                                                Toast.makeText(getApplicationContext(), "支付失败  " + code, Toast.LENGTH_SHORT).show();
                                                payReady = true;
                                            }
                                        } catch (JSONException e) {
                                            // Reached also when the response lacks succ, data or
                                            // code, so the button is always released here.
                                            e.printStackTrace();
                                            payReady = true;
                                        }
                                    }
                                });
                        } else {
                            payReady = true;
                            return;
                        }
                        break;
                    case 1:
                        //微信支付
                        if (isWxPaySupported(getApplicationContext(), wxApi)) {
                            if (!phone.equals("")) {
                                String url = "http://www.payserver.example:8080/lanpada/api/v1/pay/wx/wty";
                                String extNetRootUrl = PrefsUtil.getStringOrEmpty(getApplicationContext(), "payUrl");
                                if (!"".equals(extNetRootUrl)) {
                                    url = "http://www.payserver.example:8080/lanpada/"+ extNetRootUrl  +"/wx/wty";
                                }
                                Map<String, String> params = new HashMap<String, String>();
                                RequestHelper.postForm(true, url, params, new SessionCallback() {
                                    @Override
                                    public void onFailure(Call call, Exception e, int id) {
                                        payReady = true;
                                        ToastUtil.show(PayMainActivity.this, "网络开小差了");
                                    }

                                    @Override
                                    public void onSuccess(String response, int id) {
                                        // Released at the start, so every server response,
                                        // including ones that throw while parsing, re-enables the
                                        // button.
                                        payReady = true;
                                        LogUtil.logInfo(logTag, "微信支付：" + response);
                                        try {
                                            JSONObject jo = new JSONObject(response);
                                            String code = jo.getString("code");
                                            // This endpoint signals success by code "200" rather
                                            // than by the succ field used by the other channels.
                                            if ("200".equals(code)) {
                                                // data arrives as a JSON string, so it is parsed a
                                                // second time before its fields are copied into the
                                                // request.
                                                JSONObject jsonObject = new JSONObject(jo.getString("data"));
                                                PayReq req = new PayReq();
                                                // Each PayReq field is taken from the server key of
                                                // the same meaning; a missing key throws, and the
                                                // catch below shows the exception message.
                                                req.appId = jsonObject.getString("appid");
                                                req.sign = jsonObject.getString("sign");
                                                req.partnerId = jsonObject.getString("partnerid");
                                                req.prepayId = jsonObject.getString("prepayid");
                                                req.nonceStr = jsonObject.getString("noncestr");
                                                req.timeStamp = jsonObject.getString("timestamp");
                                                req.packageValue = jsonObject.getString("package");
                                                req.extData = "app data";
                                                wxApi.sendReq(req);
                                                // The activity closes right after the request is
                                                // sent, so no WeChat result is handled by this
                                                // screen.
                                                finish();
                                            } else {
                                                ToastUtil.show(PayMainActivity.this, jo.getString("message"));
                                            }
                                        } catch (Exception e) {
                                            ToastUtil.show(PayMainActivity.this, e.getMessage());
                                        }
                                    }
                                });
                            } else {
                                payReady = true;
                                return;
                            }
                        } else {
                            wxDialog = new AlertDialog.Builder(PayMainActivity.this).setTitle("微信").
                                    setMessage("微信客户端未安装或微信应用未打开，请确认安装微信或者已打开再试！").setNegativeButton("退出", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only this button releases the guard for the
                                            // WeChat-unavailable case.
                                            payReady = true;
                                            wxDialog.dismiss();
                                        }
                                    }).show();
                            // Returns before the break so the guard is left to the dialog button.
                            return;
                        }
                        break;
                        case 2:
                        if (!phone.equals("")) {
                            String url ="http://www.payserver.example:8080/lanpada/api/union/pay/1/opl";
                            Map<String, String> params = new HashMap<String, String>();
                            // Unlike the other two channels, this request carries the phone and a
                            // generated signature, each passed through ParamCodec.encode.
                            params.put("ph", ParamCodec.encode(phone));
                            params.put("sign", ParamCodec.encode(SignUtil.createSign()));
                            ApiClient.sendAuthRequest(false,url, params, new ApiClient.JsonCallback<String>() {
                                @Override
                                public void onFailure(Request request, Exception e) {
                                    payReady = true;
                                    ToastUtil.show(PayMainActivity.this, "网络开小差了");
                                }

                                @Override
                                public void onSuccess(String body) {
                                    LogUtil.logInfo("银联支付" ,body);
                                    try {
                                        JSONObject jo = new JSONObject(body);
                                        String succ = jo.getString("succ");
                                        if (succ.equals("true")) {
                                            String tn = jo.getString("data");
                                            // The data string from the server and payMode go to
                                            // the plugin; the plugin's own result later arrives in
                                            // onActivityResult.
                                            int ret = UPPayAssistEx.startPay(PayMainActivity.this, null, null, tn, payMode);
                                            // 支付控件不可用时提示安装
                                            if (ret == 2 || ret == -1) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(PayMainActivity.this);
                                                builder.setTitle("提示");
                                                builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

                                                builder.setNegativeButton("确定",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                UPPayAssistEx.installUPPayPlugin(PayMainActivity.this);
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                builder.setPositiveButton("取消",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                builder.create().show();
                                            } else {
                                                // When the plugin starts, payReady stays false until
                                                // onActivityResult sets it back, which prevents a
                                                // second order while the plugin is open.
                                                return;
                                            }

                                        } else {
                                            ToastUtil.show(PayMainActivity.this, "支付失败");
                                        }
                                        // Reached after the install prompt or a server rejection,
                                        // so the user can try again.
                                        payReady = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        payReady = true;
                                    }
                                }
                            });
                        } else {
                            payReady = true;
                        }
                        break;
                    default:
                        // Covers selectedPayType still at -1 when no channel has been picked.
                        payReady = true;
                        ToastUtil.show(PayMainActivity.this, "请选择支付方式");
                        break;
                }
            }
        });

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the toasts and finish() below run on the UI thread.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // parse() must run before getResultStatus, which reads the value that
                        // parsing fills in.
                        PayResult payResult = new PayResult((String) msg.obj);
                        payResult.parse();
                        String resultStatus = payResult.getResultStatus();
                        // Released before branching, so success, pending and failure all re-enable
                        // the button.
                        payReady = true;
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(PayMainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            MainActivity.payFinished = true;
                            finish();
                        } else {
                            // “8000”代表支付结果确认中
                            if (TextUtils.equals(resultStatus, "8000")) {
                                Toast.makeText(PayMainActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                            } else {
                                // 其他值按支付失败处理
                                Toast.makeText(PayMainActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

                            }
                        }
                        break;
                    }
                }
            }
        };
    }
}
