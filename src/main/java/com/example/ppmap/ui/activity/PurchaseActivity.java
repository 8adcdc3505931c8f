/*
 * Shows a purchase screen for one goods item whose id comes from the launching intent, collects a
 * recipient name, address and phone, and starts an Alipay or WeChat payment through the shop
 * server. onCreate fills the form from saved preferences, asks for the newest waybill order of the
 * stored phone (falling back to the newest plain order when that reply is not a success), and
 * loads which pay channels to show. The pay button validates the form, disables itself, saves the
 * cleaned inputs and posts the order to the channel chosen in the radio group. Alipay runs on a
 * worker thread and returns its raw result to payHandler, which parses the status and re-enables
 * the button, while WeChat gets a PayReq through the installed client.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Call;
import okhttp3.Request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.example.ppmap.ui.config.PayConstants;
import com.example.ppmap.util.InputValidator;
import com.example.ppmap.util.ParamCodec;
import com.example.ppmap.util.PayResult;
import com.example.ppmap.util.PrefsUtil;
import com.live.common.act.BaseActivity;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
    private TextView orderNumber, orderTime, orderState, orderPrice, orderGoodsName;
    private IWXAPI wxApi;
    private Button returnButton, paymentButton;
    /**
     * Starts true so Alipay is used until the radio group reports a change; loadPayChannels also
     * checks the Alipay radio when it shows it.
     */
    private boolean alipaySelected = true;
    private EditText goodsNameEdit, goodsPhoneEdit, goodsAddressEdit;
    private RelativeLayout alipayLayout, wxpayLayout;
    private RadioGroup radioGroup;
    private RadioButton radioAlipay, radioWechat;
    /**
     * Kept in a field so the dialog's own button listener can reach it to dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Phone read once in onCreate with an empty-string default, so it is never null; both order
     * queries use it as their key.
     */
    private String phone;
    private LinearLayout orderLayout, waybillLayout;
    private TextView waybillNumber, waybillState, waybillPrice, waybillGoodsName, waybillTime, waybillCompany, waybillExpressNumber;

    /**
     * Compares the installed client's reported API level with a fixed minimum; only the IWXAPI
     * argument is read.
     */
    public static boolean isWxPaySupported(Context context, IWXAPI iwxapi) {
        return iwxapi.getWXAppSupportAPI() >= 570425345;
    }

    /**
     * Posts the goods id and the comma-joined recipient string (received here as address) to the
     * Alipay order endpoint; when "succ" is "true", the reply's "data" string is handed unchanged
     * to PayTask as the order info.
     */
    private void requestAlipayPay(String goodsId, String address, final String phone) {
        String pay_url_1 = PrefsUtil.getStringOrEmpty(this.getApplicationContext(), "payUrl"); // 读取payUrl的一部分
        String baseUrl;
        // A stored payUrl value v replaces the default prefix, so the path becomes
        // mall/v/ali/3/toPay instead of mall/api/v1/pay/ali/3/toPay.
        if (!"".equals(pay_url_1)) {
            baseUrl = "http://shop.example:8080/mall/" + pay_url_1 + "/ali/3/toPay";
        } else {
            baseUrl = "http://shop.example:8080/mall/api/v1/pay/ali/3/toPay";
        }
        String url = baseUrl; // 拼接后的URL
        Map<String, String> params = new HashMap<>();
        params.put("goodsId", goodsId);
        params.put("address", address);
        RequestHelper.postForm(true, url, params, new SessionCallback() {
            @Override
            public void onFailure(Call call, Exception e, int rspCode) {
                ToastUtil.show(PurchaseActivity.this, "网络开小差了");
                // Re-enabled here because the click handler disabled it before sending; without
                // this the user could not retry after a network error.
                paymentButton.setClickable(true);
            }

            @Override
            public void onSuccess(String result, int rspCode) {
                LogUtil.logInfo("PurchaseActivity", "支付宝支付：" + result);
                try {
                    JSONObject object =new JSONObject(result);
                    String succ = object.getString("succ");
                    // On success the button stays disabled; only payHandler re-enables it once
                    // PayTask has returned a result.
                    if (succ.equals("true")){
                        Toast.makeText(getApplicationContext(),"生成订单成功",Toast.LENGTH_LONG).show();
                        final String  data =   object.getString("data");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                final String payParams = data;
                                // PayTask.pay blocks until the Alipay flow ends, which is why it
                                // runs on its own thread rather than inside this callback.
                                PayTask alipay = new PayTask(PurchaseActivity.this);     //创建支付宝对象alipay
                                String result = alipay.pay(payParams, true);//pay：发送支付
                                Message msg = new Message();
                                //将支付信息转换为Message，发送到Handler出处理。
                                msg.what = 1;
                                // what = 1 matches the single case in payHandler; the raw result
                                // string travels in obj and goes back to the handler's thread,
                                // where the toasts and the button change happen.
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();  //启动支付线程
                    }else {
                        paymentButton.setClickable(true);
                        Toast.makeText(getApplicationContext(),"生成订单失败  "+object.getString("code"),Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON or lacks "succ", "data" or "code" ends here with
                    // only a stack trace.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Assigned at the end of onCreate; pay clicks can only arrive after onCreate returns, so it is
     * set before any payment thread posts to it.
     */
    private Handler payHandler;

    /**
     * Same flow as requestAlipayPay for WeChat, but first checks client support, sends gosd and
     * mem through ParamCodec.encode, and treats a "code" of "200" as success.
     */
    private void requestWxPay(String gosd, String mem, String phone) {
        if (isWxPaySupported(this.getApplicationContext(), wxApi)) {
            // 获取URL的一部分，用于拼接
            String pay_url_1 = PrefsUtil.getStringOrEmpty(this.getApplicationContext(), "payUrl");
            String baseUrl;
            // Same payUrl substitution as the Alipay path, ending in wx/wxpGo.
            if (!"".equals(pay_url_1)) {
                baseUrl = "http://shop.example:8080/mall/" + pay_url_1 + "/wx/wxpGo";
            } else {
                baseUrl = "http://shop.example:8080/mall/api/v1/pay/wx/wxpGo";
            }
            String url = baseUrl; // 拼接后的URL


            Map<String, String> params = new HashMap<>();
            params.put("gosd", ParamCodec.encode(gosd));
            params.put("mem", ParamCodec.encode(mem));
            RequestHelper.postForm(true, url, params, new SessionCallback() {
                @Override
                public void onFailure(Call call, Exception e, int rspCode) {
                    ToastUtil.show(PurchaseActivity.this, "网络开小差了");
                    paymentButton.setClickable(true);
                }

                @Override
                public void onSuccess(String result, int rspCode) {
                    LogUtil.logInfo("PurchaseActivity", "微信支付：" + result);
                    // Re-enabled as soon as any reply arrives, since nothing in this activity
                    // waits for WeChat's payment result.
                    paymentButton.setClickable(true);
                    try {
                        JSONObject object = new JSONObject(result);
                        String code = object.getString("code");
                        if ("200".equals(code)) {
                            Toast.makeText(getApplicationContext(), "生成订单成功", Toast.LENGTH_LONG).show();
                            PayReq req = new PayReq();
                            // "data" holds a JSON string, so it is parsed a second time; each of
                            // its keys maps one to one onto a PayReq field.
                            JSONObject json = new JSONObject(object.getString("data"));
                            req.appId = json.getString("appid");
                            req.sign = json.getString("sign");
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            req.nonceStr= json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.packageValue = json.getString("package");
                            req.extData = "app data"; // optional
                            // Hands the request to the WeChat client; this class does not receive
                            // the outcome.
                            wxApi.sendReq(req);
                        } else {
                            ToastUtil.show(PurchaseActivity.this, object.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Parse errors are shown to the user as the raw exception message.
                        ToastUtil.show(PurchaseActivity.this, e.getMessage());
                    }
                }
            });
        } else {
            // Unsupported client: re-enable the button at once because no request was sent.
            paymentButton.setClickable(true);
            dialog = new AlertDialog.Builder(this)
                    .setTitle("微信")
                    .setMessage("微信客户端未安装或微信应用未打开，请确认安装微信或者已打开再试！")
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    //查询运单信息
    private void queryWaybillOrder() {
        // Page 1 with limit 1 asks for at most one record of type "2", so only the newest matching
        // order fills the waybill panel.
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("page", "1");
        map.put("limit", "1");
        map.put("type", "2");
        String url = "http://shop.example:8080/mall/goodsOrder/goodsOrderOfType";
        ApiClient.sendRequest(url, new ApiClient.JsonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                LogUtil.logInfo("PurchaseActivity", "查询运单订单：" + response);
                try {
                    JSONObject result = new JSONObject(response);
                    String succ = result.getString("succ");
                    if (succ.equals("true")) {
                        waybillLayout.setVisibility(View.VISIBLE);
                        // Only element 0 is read, matching limit 1; an empty array throws
                        // JSONException, which the catch below absorbs.
                        JSONObject object = (JSONObject) ((JSONArray) result.get("data")).get(0);
                        waybillNumber.setText(object.getString("orderid"));
                        String state =  object.getString("state");
                        // Known state codes become labels; any other code is shown as received, so
                        // "7" stays "7".
                        if (state.equals("-1")) {
                            state = "已取消";
                        }else if(state.equals("1")){
                            state = "支付完成，待发货";
                        }else if(state.equals("2")){
                            state = "已发货";
                        }else if(state.equals("3")){
                            state = "已确认收货";
                        }else if(state.equals("-4")){
                            state = "已申请退货";
                        }else if(state.equals("-5")){
                            state = "已退货";
                        }else if(state.equals("0")){
                            state = "未支付";
                        }
                        waybillState.setText(state);
                        waybillPrice.setText(object.getString("totalprice"));
                        waybillGoodsName.setText(object.getString("goodsname"));
                        waybillCompany.setText(object.getString("expname"));
                        waybillExpressNumber.setText(object.getString("expnumber"));
                        // paytime is a millisecond timestamp string turned into text by
                        // formatTime.
                        waybillTime.setText(formatTime(object.getString("paytime")));
                    } else {
                        // Any reply whose "succ" is not "true" falls back to the plain order
                        // history query.
                        queryHistoryOrder();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
            }
        }, map);
    }

    //查询历史订单
    private void queryHistoryOrder() {
        // With no stored phone the history query is skipped; phone can't be null because onCreate
        // reads it with an empty default.
        if (!phone.equals("")) {
            Map<String, String> map = new HashMap<>();
            map.put("page", "1");
            map.put("limit", "1");
            map.put("phone", phone);
            String url = "http://shop.example:8080/mall/goodsOrder/selectOrderOfPhone";
            ApiClient.sendRequest(url, new ApiClient.JsonCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    LogUtil.logInfo("PurchaseActivity", "查询历史订单：" + response);
                    try {
                        JSONObject result = new JSONObject(response);
                        String succ = result.getString("succ");
                        if (succ.equals("true")) {
                            orderLayout.setVisibility(View.VISIBLE);
                            // Same single-record read as the waybill query; the time shown here
                            // comes from starttime rather than paytime.
                            JSONObject object = (JSONObject) ((JSONArray) result.get("data")).get(0);
                            orderNumber.setText(object.getString("orderid"));
                            orderTime.setText(formatTime(object.getString("starttime")));
                            orderPrice.setText(object.getString("totalprice"));
                            orderGoodsName.setText(object.getString("goodsname"));
                            String state = object.getString("state");
                            if (state.equals("-1")) {
                                state = "已取消";
                            }else if(state.equals("1")){
                                state = "支付完成，待发货";
                            }else if(state.equals("2")){
                                state = "已发货";
                            }else if(state.equals("3")){
                                state = "已确认收货";
                            }else if(state.equals("-4")){
                                state = "已申请退货";
                            }else if(state.equals("-5")){
                                state = "已退货";
                            }else if(state.equals("0")){
                                state = "未支付";
                            }
                            // Same code-to-label mapping as queryWaybillOrder, with unknown codes
                            // passed through.
                            orderState.setText(state);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Request request, Exception e) {
                }
            }, map);
        }
    }

    //加载支付渠道
    private void loadPayChannels() {
        Map<String, String> map = new HashMap<>();
        // The channel type sent comes from PayConstants, so the server can answer per channel
        // configuration.
        map.put("type", PayConstants.payChannel);
        String url = "http://shop.example:8080/mall/info/payinfo";
        ApiClient.sendRequest(url, new ApiClient.JsonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                //flagk支付宝 flagv微信
                LogUtil.logInfo("PurchaseActivity", "支付按钮隐藏：" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String succ = object.getString("succ");
                    if (succ.equals("true")) {
                        // A flag of "1" shows that channel; Alipay is also checked, and any other
                        // flag value leaves that channel's views untouched.
                        JSONObject pay = (JSONObject) object.get("data");
                        String flagk = pay.getString("flagk");
                        if (flagk.equals("1")) {
                            radioAlipay.setVisibility(View.VISIBLE);
                            alipayLayout.setVisibility(View.VISIBLE);
                            radioAlipay.setChecked(true);
                        }
                        String flagv = pay.getString("flagv");
                        if (flagv.equals("1")) {
                            radioWechat.setVisibility(View.VISIBLE);
                            wxpayLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A reply that is not a success falls back to showing only Alipay,
                        // checked.
                        radioAlipay.setVisibility(View.VISIBLE);
                        alipayLayout.setVisibility(View.VISIBLE);
                        radioAlipay.setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
            }
        }, map);
    }

    /**
     * Reads the string as epoch milliseconds and formats it as yyyy-MM-dd HH:mm:ss in the device's
     * default time zone; a non-numeric string throws NumberFormatException, which the callers'
     * JSONException handlers do not catch.
     */
    public String formatTime(String timeStamp) {
        Date date = new Date(Long.parseLong(timeStamp));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_purchase);
        // The WeChat app id comes from preferences and is empty when never saved.
        wxApi = WXAPIFactory.createWXAPI(this, PrefsUtil.getStringOrEmpty(getApplicationContext(), "wxappid"));
        phone =PrefsUtil.getStringOrDefault(getApplicationContext(),"phone","");
        Intent intent = getIntent();
        // Goods id from the launching intent, passed unchanged to whichever pay request the click
        // chooses.
        final String id = intent.getStringExtra("id");
        goodsNameEdit = (EditText) findViewById(R.id.edit_goods_name);
        goodsPhoneEdit = (EditText) findViewById(R.id.edit_goods_phone);
        goodsAddressEdit = (EditText) findViewById(R.id.edit_goods_address);
        // Pre-fills the form with the values saved after the last valid submission.
        goodsNameEdit.setText(PrefsUtil.getStringOrDefault(getApplicationContext(), "goods_name", ""));
        goodsPhoneEdit.setText(PrefsUtil.getStringOrDefault(getApplicationContext(), "goods_phone", ""));
        goodsAddressEdit.setText(PrefsUtil.getStringOrDefault(getApplicationContext(), "goods_address", ""));
        orderLayout = (LinearLayout) findViewById(R.id.Lin_order);
        orderNumber = (TextView) findViewById(R.id.text_number);
        orderTime = (TextView) findViewById(R.id.text_time);
        orderState = (TextView) findViewById(R.id.text_state);
        orderPrice = (TextView) findViewById(R.id.text_price);
        orderGoodsName = (TextView) findViewById(R.id.text_name);
        waybillLayout = (LinearLayout) findViewById(R.id.Lin_waybill);
        waybillNumber = (TextView) findViewById(R.id.text_number_y);
        waybillState = (TextView) findViewById(R.id.text_state_y);
        waybillPrice = (TextView) findViewById(R.id.text_price_y);
        waybillGoodsName = (TextView) findViewById(R.id.text_name_y);
        waybillCompany = (TextView) findViewById(R.id.text_company_y);
        waybillExpressNumber = (TextView) findViewById(R.id.text_numb_y);
        waybillTime = (TextView) findViewById(R.id.text_time_y);
        // Called once all order and waybill views are bound, because its callbacks write into
        // them.
        queryWaybillOrder();
        returnButton = (Button) findViewById(R.id.but_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alipayLayout = (RelativeLayout) findViewById(R.id.Rel_alipay);
        wxpayLayout = (RelativeLayout) findViewById(R.id.Rel_wxpay);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        radioAlipay = (RadioButton) findViewById(R.id.radiobutton1);
        radioWechat = (RadioButton) findViewById(R.id.radiobutton2);
        // Called after the radio buttons and channel layouts are bound, since its callback changes
        // their visibility and checked state.
        loadPayChannels();
        // 获取支付方式
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
                // Any checked id other than the Alipay radio counts as WeChat.
                alipaySelected = radioId == radioAlipay.getId();
            }
        });
        paymentButton = (Button) findViewById(R.id.but_payment);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsName = goodsNameEdit.getText().toString();
                String goodsAddress = goodsAddressEdit.getText().toString();
                String goodsPhone = goodsPhoneEdit.getText().toString();
                // Checks run in order and the first failure shows its toast and stops; nothing is
                // sent, and the button stays enabled. Addresses over 50 characters are refused.
                if (goodsName.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入姓名", Toast.LENGTH_LONG).show();
                } else if (InputValidator.containsEmoji(goodsName)) {
                    Toast.makeText(getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG).show();
                } else if (goodsAddress.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入地址", Toast.LENGTH_LONG).show();
                } else if (goodsAddress.length() > 50) {
                    Toast.makeText(getApplicationContext(), "您输入的地址字数超限", Toast.LENGTH_LONG).show();
                } else if (InputValidator.containsEmoji(goodsAddress)) {
                    Toast.makeText(getApplicationContext(), "不支持输入表情符号", Toast.LENGTH_LONG).show();
                } else if (goodsPhone.equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入联系电话", Toast.LENGTH_LONG).show();
                } else if (!InputValidator.isValidPhone(goodsPhone)) {
                    Toast.makeText(getApplicationContext(), "请输入正确联系电话", Toast.LENGTH_LONG).show();
                } else {
                    // Disabled to block repeat submissions; the failure callbacks, the WeChat
                    // reply handler and payHandler turn it back on.
                    paymentButton.setClickable(false);
                    // Sanitized copies are saved for pre-filling, while mem below is built from
                    // the raw inputs.
                    PrefsUtil.saveString(getApplicationContext(), "goods_name", InputValidator.sanitize(goodsName));
                    PrefsUtil.saveString(getApplicationContext(), "goods_address", InputValidator.sanitize(goodsAddress));
                    PrefsUtil.saveString(getApplicationContext(), "goods_phone", InputValidator.sanitize(goodsPhone));
                    // For name N, address R and phone P, mem is "N,R,P".
                    final String mem = goodsName + "," + goodsAddress + "," + goodsPhone;
                    if (alipaySelected) {
                        requestAlipayPay(id, mem, phone);
                    } else {
                        requestWxPay(id, mem, phone);
                    }
                }
            }
        });

        // Created on the main thread, so the default constructor binds it to the main looper and
        // handleMessage runs where the UI can be touched.
        payHandler = new Handler() {
            public void handleMessage(Message msg) {
                PayResult payResult;
                String pRet;
                switch (msg.what) {
                    case 1:                        //支付结果
                        // PayResult parses the raw Alipay result string, and getResultStatus
                        // supplies the status code compared below.
                        payResult = new PayResult((String) msg.obj);
                        payResult.parse();
                        pRet = payResult.getResultStatus();
                        paymentButton.setClickable(true);
                        // "9000" shows the success toast, "8000" the pending toast, and any other
                        // status, null included, shows failure.
                        if (TextUtils.equals(pRet ,"9000")) {
                            Toast.makeText(PurchaseActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        }
                        else if(TextUtils.equals(pRet ,"8000")) {
                            Toast.makeText(PurchaseActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(PurchaseActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }; //支付状态接收，并给出提示弹窗


    }
}
