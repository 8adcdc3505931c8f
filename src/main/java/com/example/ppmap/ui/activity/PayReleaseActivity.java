/*
 * Shows a payment screen for a paid listing, lets the user choose Alipay or WeChat Pay, and starts
 * the chosen payment. On creation it fills in the price, title and description, asks the server
 * which pay channels to show, and wires up the pay button. A click posts the message id from the
 * launching intent to an order endpoint for the selected channel. The Alipay path runs the SDK's
 * PayTask on a background thread and passes its result to payHandler on the main thread. The
 * WeChat path builds a PayReq, hands it to wxApi and finishes the activity. alipaySelected, kept
 * current by the radio group listener, decides which path a click takes.
 */
package com.example.ppmap.ui.activity;

import okhttp3.Call;
import okhttp3.Request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.live.common.act.BaseActivity;
import com.live.utils.LogUtil;
import com.live.utils.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayReleaseActivity extends BaseActivity {
	private TextView priceText, titleText, descText;
	private Button paymentButton;
	private IWXAPI wxApi;
	private RadioButton alipayRadio, wxPayRadio;
	private RelativeLayout alipayLayout, wxPayLayout;
	/**
	 * Starts true, so a click takes the Alipay path until the radio group reports that another
	 * button was checked.
	 */
	private boolean alipaySelected = true;

	private String logTag = PayReleaseActivity.class.getSimpleName()
			+ ":";
	private TextView tipText;
	private RadioGroup payTypeGroup;
	/**
	 * Compares the API level reported by the installed WeChat client with the minimum level the
	 * SDK requires for payment.
	 */
	public static boolean isWxPaySupported(Context context, IWXAPI api) {
		boolean isSupported = api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
		return isSupported;
	}

	/**
	 * Asks the server which channels to offer. If "succ" is "true", flagk "1" shows and checks
	 * Alipay, and flagv "1" shows WeChat and checks it only when Alipay is not already checked.
	 * For example, flagk 1 with flagv 1 leaves Alipay checked, while flagk 0 with flagv 1 checks
	 * WeChat. Any other "succ" value falls back to showing only Alipay.
	 */
	private void loadPayInfo(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", PayConstants.payChannel);
		ApiClient.sendRequest("http://pay.example:8080/service/info/payinfo",
				new ApiClient.JsonCallback<String>() {

					@Override
					public void onFailure(Request request,
										  Exception e) {

					}

					@Override
					public void onSuccess(String response) {
						LogUtil.logInfo(logTag, "支付按钮隐藏："+response);

						try {
							JSONObject object = new JSONObject(response);
							if (object.getString("succ").equals("true")) {
								JSONObject data=(JSONObject) object.get("data");
								if (data.getString("flagk").equals("1")){
									alipayRadio.setVisibility(View.VISIBLE);
									alipayLayout.setVisibility(View.VISIBLE);
									tipText.setVisibility(View.VISIBLE);
									alipayRadio.setChecked(true);
								}
								if (data.getString("flagv").equals("1")){
									wxPayRadio.setVisibility(View.VISIBLE);
									wxPayLayout.setVisibility(View.VISIBLE);
									// Checking a radio button fires the group listener, which is
									// what updates alipaySelected here.
									wxPayRadio.setChecked(!alipayRadio.isChecked());
								}
							}else{
								alipayRadio.setVisibility(View.VISIBLE);
								alipayLayout.setVisibility(View.VISIBLE);
								alipayRadio.setChecked(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, params);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getSupportActionBar().hide();
		setContentView(R.layout.activity_pay_release);

		// The WeChat app id is read from preferences under "wxappid" and falls back to an empty
		// string if absent.
		wxApi = WXAPIFactory.createWXAPI(this, PrefsUtil.getStringOrDefault(getApplicationContext(), "wxappid",""));
		loadPayInfo();
		payTypeGroup = (RadioGroup) findViewById(R.id.radiogroup1);
		priceText = (TextView) findViewById(R.id.text_mu);
		titleText = (TextView) findViewById(R.id.text_spname);
		descText = (TextView) findViewById(R.id.text_miaoshu);

		// The static searchMode flag chooses between the FieldMode search listing values and the
		// fixed text for the pinning fee.
		if (MainActivity.searchMode){
			priceText.setText(FieldMode.getSearchPrice());
			titleText.setText(FieldMode.getSearchTitle());
			descText.setText(FieldMode.getSearchContent());
		}else{
			priceText.setText("100 元/10 天");
			titleText.setText("中国手机寻人置顶费用");
			descText.setText("支付后，可以让你发布的信息置顶10天。");
		}

		alipayLayout = (RelativeLayout) findViewById(R.id.Rel_alipay);
		wxPayLayout = (RelativeLayout) findViewById(R.id.Rel_wxpay);
		tipText = (TextView) findViewById(R.id.tview);
		alipayRadio = (RadioButton) findViewById(R.id.radiobutton1);
		wxPayRadio = (RadioButton) findViewById(R.id.radiobutton2);
		payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				
				// Any checked id other than the Alipay button's id counts as WeChat.
				if(id == alipayRadio.getId()) {
					alipaySelected = true;
				}else {
					alipaySelected = false;
				}
				
			}
			
		});
		
		paymentButton = (Button) findViewById(R.id.but_payment);
		paymentButton.setOnClickListener(new View.OnClickListener() {
			private AlertDialog unsupportedDialog;

			@Override
			public void onClick(View view) {
				// Stays unclickable while an order is in flight, so repeated taps cannot create
				// duplicate orders. Each handled outcome below makes it clickable again.
				paymentButton.setClickable(false);
				Bundle bundle = getIntent().getExtras();
				// The listing's id comes from the launching intent's extras under "msgId".
				String mMsgId = bundle.getString("msgId");
				String url;
				Map<String, String> params;
				SessionCallback callback;
				if(alipaySelected) {
					// 阿里支付
					url = "http://pay.example:8080/service/api/v1/pay/ali/2/toPay";
					String payUrl = PrefsUtil.getStringOrEmpty(getApplicationContext(), "payUrl");
					// A non-empty "payUrl" preference replaces the default path segment, giving
					// "service/<payUrl>/ali/2/toPay".
					if(!"".equals(payUrl)) {
						url = "http://pay.example:8080/service/" + payUrl + "/ali/2/toPay";
					}
					PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", "");
					params = new HashMap<String, String>();
					params.put("msgId", mMsgId);
					callback = new SessionCallback() {

						@Override
						public void onFailure(Call call, Exception e, int requestCode) {
							ToastUtil.show(PayReleaseActivity.this, "网络开小差了");
							paymentButton.setClickable(true);
						}

						@Override
						public void onSuccess(String response, int requestCode) {
							LogUtil.logInfo(logTag, "支付宝支付："+response);
							try {
								JSONObject jsonObject = new JSONObject(response);
								// For Alipay, the response's "data" field is the order string
								// passed straight to the SDK.
								if (jsonObject.getString("succ").equals("true") ) {
									final String orderInfo = jsonObject.getString("data");
									final Runnable payRunnable = new Runnable() {

										@Override
										public void run() {
											// PayTask.pay blocks until the user finishes paying,
											// so it runs on a new thread. Its result string
											// travels back to the main thread as a message tagged
											// SDK_PAY_FLAG.
											PayTask alipay = new PayTask(PayReleaseActivity.this);
											String result = alipay.pay(orderInfo, true);
											
											Message msg = new Message();
											msg.what = SDK_PAY_FLAG;
											msg.obj = result;
											payHandler.sendMessage(msg);
										}
									};
									Thread payThread = new Thread(payRunnable);
									payThread.start();
								} else {
									// The toast includes the server's "code" field to identify the
									// failure.
									Toast.makeText(getApplicationContext(), "支付失败  "+jsonObject.getString("code"), Toast.LENGTH_SHORT).show();
									paymentButton.setClickable(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								paymentButton.setClickable(true);
							}
						}
					};
					
				} else {
					// 微信支付
					if(!isWxPaySupported(getApplicationContext(),wxApi)){
			        	// With no WeChat client able to pay, the dialog re-enables the button on
			        	// either "退出" or cancel. No order is requested.
			        	unsupportedDialog = new AlertDialog.Builder(PayReleaseActivity.this).setTitle("微信")
						.setMessage("微信客户端未安装或微信应用未打开，请确认安装微信或者已打开再试！")
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								unsupportedDialog.dismiss();
								paymentButton.setClickable(true);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								paymentButton.setClickable(true);
							}
						}).show(); 
			        	return;
			        }
					url = "http://pay.example:8080/service/api/v1/pay/wx/pypush";
					String payUrl = PrefsUtil.getStringOrEmpty(getApplicationContext(), "payUrl");
					if(!"".equals(payUrl)){
						url = "http://pay.example:8080/service/" + payUrl + "/wx/pypush";
					}
					PrefsUtil.getStringOrDefault(getApplicationContext(), "phone", "");
					params = new HashMap<String, String>();
					// The WeChat endpoint receives the message id encoded by ParamCodec under
					// "mg", unlike the plain "msgId" the Alipay path sends.
					params.put("mg", ParamCodec.encode(mMsgId));
					callback = new SessionCallback() {
						@Override
						public void onFailure(Call call, Exception e, int requestCode) {
							ToastUtil.show(PayReleaseActivity.this,"网络开小差了");
							paymentButton.setClickable(true);
						}

						@Override
						public void onSuccess(String response, int requestCode) {
							LogUtil.logInfo(logTag, "微信支付："+response);
							try {
								JSONObject json = new JSONObject(response);
								// This endpoint signals success with a "code" of "200" rather than
								// a "succ" flag.
								if ("200".equals(json.getString("code"))) {
									
									// "data" holds the payment parameters as a JSON string, so it
									// is parsed a second time.
									JSONObject object = new JSONObject(json.getString("data"));
									PayReq request = new PayReq();
									request.appId = object.getString("appid");
									request.sign = object.getString("sign");
									request.partnerId = object.getString("partnerid");
									request.prepayId = object.getString("prepayid");
									request.nonceStr = object.getString("noncestr");
									request.timeStamp = object.getString("timestamp");
									request.packageValue = object.getString("package");
									paymentButton.setClickable(true);
									// The activity finishes right after handing the request to the
									// WeChat client, so the payment result is not awaited here.
									wxApi.sendReq(request);
									finish();
								} else {
									paymentButton.setClickable(true);
									ToastUtil.show(PayReleaseActivity.this,json.getString("message"));
								}
							} catch (Exception e) {
								paymentButton.setClickable(true);
								ToastUtil.show(PayReleaseActivity.this,e.getMessage());
							}
						}
					};
				}
				// Both channels share this single POST; only the url, params and callback differ.
				RequestHelper.postForm(true, url, params, callback);
			}
		});
		
		// Receives the Alipay result posted by the payment thread and turns its status into a
		// toast on the main thread.
		payHandler = new Handler() {
			@SuppressWarnings("unused")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SDK_PAY_FLAG: {
					PayResult result = new PayResult((String) msg.obj);
					result.parse();
					String resultInfo = result.getResultStatus();
					String state = null;
					paymentButton.setClickable(true);
					// Status "9000" shows the success message and closes the screen. "8000"
					// reports that the result is still being confirmed and stays open. Any other
					// status, including null, reports failure.
					if (TextUtils.equals(resultInfo, "9000")) {
						state = "支付成功！已置顶！";
						Toast.makeText(PayReleaseActivity.this, state, Toast.LENGTH_SHORT).show();
						finish();
					} else if (TextUtils.equals(resultInfo, "8000")){
						state = "支付结果确认中";
						Toast.makeText(PayReleaseActivity.this, state, Toast.LENGTH_SHORT).show();
					} else {
						state = "支付失败";
						Toast.makeText(PayReleaseActivity.this, state, Toast.LENGTH_SHORT).show();
					}
				}
				// The SDK_PAY_FLAG case has no break of its own and falls through to this one,
				// which only breaks.
				default: {
					break;
				}
				}
			};
		};
	}

	/**
	 * Assigned at the end of onCreate. The payment thread needs it only after the server's order
	 * response arrives.
	 */
	private Handler payHandler;

	/**
	 * Tags the Alipay result message so handleMessage can recognize it.
	 */
	private static final int SDK_PAY_FLAG = 1;
}
