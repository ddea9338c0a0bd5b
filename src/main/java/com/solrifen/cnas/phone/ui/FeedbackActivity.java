/*
 * Lets the user type feedback and posts it to the server with the session cookie. A click first
 * checks the network. Then feedback() either rejects empty text or starts a worker thread that
 * sends the text and a fixed OS tag as a UTF-8 form. The worker closes the progress dialog and
 * posts a Message to handler whose arg1 is FeedBack_OK or FeedBack_DEFEATE. The handler shows the
 * toast and, on success, clears the input. The content field is written before the thread starts
 * and is only read by the thread afterwards.
 */
package com.solrifen.cnas.phone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.solrifen.cnas.phone.Constants;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.ZhituApplication;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：用户反馈的页面
 */
@SuppressLint("HandlerLeak")
public class FeedbackActivity extends Activity {
	private Button submitBtn;
	private EditText adviceET;

	/**
	 * Sent as the from_os form field with every submission.
	 */
	private String formOS = "android_phone";
	/**
	 * Set on the main thread just before the worker starts, then read by the worker for the
	 * content field.
	 */
	private String content;

	/**
	 * These are arg1 codes for handler; being final with constant initializers lets the switch use
	 * them as case labels.
	 */
	private final int FeedBack_OK = 0;
	private final int FeedBack_DEFEATE = -1;

	private ZhituApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐去标题栏写在setContentView之前
		setContentView(R.layout.advice);
		app = (ZhituApplication) getApplication();
		initView();
		app.addActivity(this);
	}

	private void initView() {
		submitBtn = (Button) findViewById(R.id.advice_submit_btn);
		adviceET = (EditText) findViewById(R.id.advice_edit);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			// An offline click only shows a toast, so no request is made and no analytics event is
			// logged.
			@Override
			public void onClick(View v) {
				// 检测网络
				if (app.isNetworkAvalible(FeedbackActivity.this)) {
					feedback();
				} else {
					Toast.makeText(FeedbackActivity.this, "请检查网络连接!",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	// 用户反馈
	private void feedback() {
		content = adviceET.getText().toString();
		// Empty input is counted as a null_submit analytics event and nothing is sent.
		if (StringUtil.isEmpty(content)) {
			Toast.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
			StatService.onEvent(getApplicationContext(), "feedback_event",
					"null_submit", 1);
		} else {
			StatService.onEvent(getApplicationContext(), "feedback_event",
					"content_submit", 1);
			// The worker closes this dialog on each outcome it handles: a parsed reply, a non-200
			// status, an IO error or a JSON error.
			app.showProgressDialog(this);
			Runnable feedbackTask = new Runnable() {

				@Override
				public void run() {
					// A new client is built for each submission, and the finally block shuts its
					// connection manager down whatever the outcome.
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Constants.Http_ZhiTu_Prefix
							+ "pad.feedback.do");

					httppost.setHeader("Cookie", app.SessionId);
					try {
						// 创建Post参数
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("content",
								content));
						nameValuePairs.add(new BasicNameValuePair("from_os",
								formOS));
						// Form-encodes the pairs as UTF-8, for example
						// content=hi&from_os=android_phone, so non-ASCII feedback is preserved.
						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "utf-8"));

						// 返回对象
						HttpResponse response = httpclient.execute(httppost);
						// Only an HTTP 200 reply is parsed. Other statuses, a network error and
						// a reply that is not JSON end in the failure message.
						if (response.getStatusLine().getStatusCode() == 200) {
							String backFromServer = EntityUtils
									.toString(response.getEntity());
							LogUtil.d("xyz----->意见反馈返回", "backFromServer = "
									+ backFromServer);
							JSONObject root = new JSONObject(backFromServer);

							// Any code other than Code_Return_Success takes the failure branch,
							// which appends the server's msg to the toast.
							int returnCode = root.optInt("returnCode");

							String returnMsg = root.optString("msg");
							app.dismissProgressDialog();
							if (Constants.Code_Return_Success == returnCode) {
								// Views are only changed from handler, so the worker passes its
								// result as a Message instead of touching them.
								Message msg = new Message();
								msg.arg1 = FeedBack_OK;
								handler.sendMessage(msg);
							} else {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("returnMsg", returnMsg);
								msg.setData(b);
								msg.arg1 = FeedBack_DEFEATE;
								handler.sendMessage(msg);
							}
						} else {
							feedbackFailed();
						}
					} catch (IOException e) {
						e.printStackTrace();
						feedbackFailed();
					} catch (JSONException e) {
						e.printStackTrace();
						feedbackFailed();
					} finally {
						// Runs after the handler message has been posted, releasing connections on
						// success and failure alike.
						httpclient.getConnectionManager().shutdown();
					}
				}
			};

			Thread t = new Thread(feedbackTask);
			t.start();
		}
	}

	/** Closes the progress dialog and shows the failure toast with no server message. */
	private void feedbackFailed() {
		app.dismissProgressDialog();
		Message msg = new Message();
		Bundle b = new Bundle();
		// An empty returnMsg makes the toast read just the failure prefix.
		b.putString("returnMsg", "");
		msg.setData(b);
		msg.arg1 = FeedBack_DEFEATE;
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case FeedBack_OK:
				Toast.makeText(FeedbackActivity.this, "提交成功！！",
						Toast.LENGTH_SHORT).show();
				// Only a success clears the input; on failure the text stays so it can be sent
				// again.
				adviceET.setText("");
				break;
			case FeedBack_DEFEATE:
				String returnMsg = msg.getData().getString("returnMsg");
				Toast.makeText(FeedbackActivity.this, "提交失败!!" + returnMsg,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logs a back event each time the page is destroyed, whether or not anything was sent.
		StatService.onEvent(getApplicationContext(), "feedback_event", "back", 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 百度统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}

}
