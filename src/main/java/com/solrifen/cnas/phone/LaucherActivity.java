/*
 * Runs the launch and login screen. onCreate reads the saved user id and screen size, and onResume
 * restores any saved school before onAttachedToWindow picks a path. With no saved login, it
 * animates the logo and login card in and loads the province and school list. With a saved login,
 * it either logs in again or, when offline, goes straight to HomeActivity. doLogin, mHandler,
 * turnCard and SchoolDialog share the fields userId, loginType, school and provinces, plus the
 * application's user, SessionId and the Constants.Http_ZhiTu_Prefix server prefix.
 */
package com.solrifen.cnas.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.kk.app.demo.dao.DigestUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnas.phone.entity.User;
import com.solrifen.cnas.phone.entity.school.Province;
import com.solrifen.cnas.phone.entity.school.School;
import com.solrifen.cnas.phone.logic.ParseHelper;
import com.solrifen.cnas.phone.ui.HomeActivity;
import com.solrifen.cnas.phone.ui.adapter.ProvinceAdapter;
import com.solrifen.cnas.phone.ui.adapter.SchoolAdapter;
import com.solrifen.cnas.phone.util.CommonUtil;
import com.solrifen.cnas.phone.util.LogUtil;
import com.solrifen.cnas.phone.util.StringUtil;
import com.solrifen.cnas.phone.widget.TrunAnimation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mHandler is an anonymous Handler subclass that holds an implicit reference to the activity; the
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class LaucherActivity extends Activity implements View.OnClickListener
{
	private final String TAG = "LaucherActivity";

	private ZhituApplication app;

	/**
	 * Message codes for mHandler: Anim_Delay_What animates the logo up and reveals the login card,
	 * while Anim_My_Course finishes this screen and opens HomeActivity.
	 */
	private static final int Anim_Delay_What = 1, Anim_My_Course = 2;
	/**
	 * Delay in milliseconds before the login card slides in for a user who has no saved login.
	 */
	private static final int Anim_Delay_Time = 1000;

	private ImageView logoView;
	private Animation logoViewUp;

	private RelativeLayout loginLayout;
	private Animation loginLayoutUp;

	private TextView regTxt;

	/**
	 * The two login cards sit inside loginLayout, and setHint keeps exactly one of them VISIBLE at
	 * a time.
	 */
	private LinearLayout stuLoginLayout, emailLoginLayout;
	private EditText snoEdit, snoPwdEdit, emailEdit, emailPwdEdit;
	private TextView schoolEdit;
	private Button stuLoginBtn, emailLoginTypeBtn;
	private Button emailLoginBtn, stuLoginTypeBtn;

	/**
	 * Set by turnCard and cleared by the listener after the first swap, so the cards are swapped
	 * once per turn and not on every later animation frame.
	 */
	private boolean enableRefresh;
	/**
	 * Filled by ParseHelper.parseProvinces from the college-list response; onClick treats an empty
	 * list as not yet loaded and requests it again.
	 */
	private List<Province> provinces = new ArrayList<Province>();
	/**
	 * School picked in SchoolDialog or restored from preferences in onResume; null means none is
	 * chosen, and stuLogin refuses to log in until one is.
	 */
	private School school;
	// 1 = student number login, 2 = email login
	private int loginType = 1;

	/**
	 * Saved login user id, where -1 means no saved login; a failed login resets it to -1 so the
	 * screen falls back to the manual login path.
	 */
	private long userId;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laucher);

		app = (ZhituApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read here because onAttachedToWindow branches on it after onCreate and onResume have
		// run.
		userId = MyPreference.getLoginUserId(prefs);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen size is stored on the application object, where other code can read it.
		app.screenWidth = dm.widthPixels;
		app.screenHeight = dm.heightPixels;
		LogUtil.d(TAG, "LaucherActivity oncreate ------ 屏幕宽：" + app.screenWidth + ", 屏幕高：" + app.screenHeight);

		// initView must run first: onResume writes into schoolEdit and onAttachedToWindow prefills
		// the edit fields.
		initView();
		initBaidu();
	}

	private void initView()
	{
		logoView = (ImageView) findViewById(R.id.loginLogoView);
		logoViewUp = AnimationUtils.loadAnimation(this, R.anim.logo_view_up);

		regTxt = (TextView) findViewById(R.id.reg_txt);
		regTxt.setText("注册 > ");
		regTxt.setOnClickListener(this);
		// The register link is hidden and nothing in this class makes it visible again.
		regTxt.setVisibility(View.INVISIBLE);

		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		// Kept invisible until the Anim_Delay_What message makes it visible and starts
		// loginLayoutUp.
		loginLayout.setVisibility(View.INVISIBLE);
		loginLayoutUp = AnimationUtils.loadAnimation(this, R.anim.login_layout_up);

		stuLoginLayout = (LinearLayout) findViewById(R.id.stu_login_layout);
		snoEdit = (EditText) findViewById(R.id.stu_no_edit);
		snoPwdEdit = (EditText) findViewById(R.id.stu_password_edit);
		schoolEdit = (TextView) findViewById(R.id.school_edit);
		stuLoginBtn = (Button) findViewById(R.id.stu_login_btn);
		emailLoginTypeBtn = (Button) findViewById(R.id.email_login_type_btn);
		stuLoginBtn.setOnClickListener(this);
		emailLoginTypeBtn.setOnClickListener(this);
		schoolEdit.setOnClickListener(this);

		emailLoginLayout = (LinearLayout) findViewById(R.id.email_login_layout);
		emailEdit = (EditText) findViewById(R.id.emial_edit);
		emailPwdEdit = (EditText) findViewById(R.id.email_password_edit);
		emailLoginBtn = (Button) findViewById(R.id.email_login_btn);
		stuLoginTypeBtn = (Button) findViewById(R.id.stu_login_type_btn);
		emailLoginBtn.setOnClickListener(this);
		stuLoginTypeBtn.setOnClickListener(this);

		registerLayout = (RelativeLayout) findViewById(R.id.register_layout);
	}

	/**
	 * Runs after onResume, so school and the views are ready when it chooses between manual login
	 * and automatic login.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (userId == -1L)
		{// 未登录过用户
			mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
			// This local variable shadows the field and only chooses which saved identifier to
			// prefill; the field loginType keeps its value.
			int loginType = MyPreference.getLoginType(prefs);
			if (loginType == 1)
			{
				snoEdit.setText(MyPreference.getLoginSno(prefs));
			}
			else
			{
				emailEdit.setText(MyPreference.getLoginEmail(prefs));
			}

			// The school list is needed by the picker; without a network, a non-cancelable dialog
			// finishes the activity when its button is pressed.
			if (CommonUtil.isNetworkAvilable(this))
			{// 网络可用，请求学校列表
				doGetCollegeList();
			}
			else
			{
				new AlertDialog.Builder(this).setTitle("对不起").setMessage("网络不可用，请检查网络连接!").setPositiveButton("知道了", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setCancelable(false).show();
			}
		}
		else
		{// 登录过用户
			String loginNo, password;
			// Sets the field, not a local, because doLogin builds its parameters and the callback
			// saves preferences according to the field.
			loginType = MyPreference.getLoginType(prefs);
			if (loginType == 1)
			{
				loginNo = MyPreference.getLoginSno(prefs);
				password = MyPreference.getSnoPwd(prefs);
			}
			else
			{
				loginNo = MyPreference.getLoginEmail(prefs);
				password = MyPreference.getEmailPwd(prefs);
			}
			Long schoolId = MyPreference.getSchoolId(prefs);

			if (CommonUtil.isNetworkAvilable(this))
			{// 网络可用，请求登录
				doLogin(loginNo, password, schoolId);
				LogUtil.d(TAG, "程序启动帮用户登录 loginNo:" + loginNo + ", schoolId:" + schoolId);

			}
			else
			{// 直接进入course界面
				// The saved school URL becomes the request prefix again, so later requests go to
				// that school's server while offline.
				String schoolUrl = MyPreference.getSchoolUrl(prefs);
				if (!StringUtil.isEmpty(schoolUrl))
				{
					Constants.Http_ZhiTu_Prefix = schoolUrl;
				}
				// app.user is assigned on the next line before this message is handled, because
				// the handler runs only after this method returns to the main loop.
				mHandler.sendEmptyMessageDelayed(Anim_My_Course, 100);
				app.user = new User(userId, MyPreference.getLoginUserName(prefs), MyPreference.getLoginUserHeadImg(prefs));
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Long schoolId = MyPreference.getSchoolId(prefs);
		String schoolName = MyPreference.getSchoolName(prefs);
		String schoolUrl = MyPreference.getSchoolUrl(prefs);
		LogUtil.d(TAG, "onResume 从xml读取数据 schoolId:" + schoolId + ", schoolName:" + schoolName + ", schoolUrl:" + schoolUrl);
		// A school is restored only when both a saved id other than -1 and a non-empty name exist;
		// otherwise school keeps its previous value.
		if (schoolId.longValue() != -1L && !StringUtil.isEmpty(schoolName))
		{
			school = new School(schoolId.longValue(), schoolName, schoolUrl);
			schoolEdit.setText(school.schoolName);
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		StatService.onPause(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.school_edit:
			// Created lazily on the first tap and then reused, so its onCreate and adapters are
			// built only once.
			if (schoolDialog == null)
			{
				schoolDialog = new SchoolDialog(this, R.style.normal_dialog);
			}
			Toast.makeText(LaucherActivity.this, "请选择学校", Toast.LENGTH_SHORT).show();
			// If the list is not loaded yet, a new request starts and the dialog is not opened;
			// the user must tap again once it arrives.
			if (provinces == null || provinces.size() == 0)
			{
				Toast.makeText(LaucherActivity.this, "学校信息获取失败，请稍后再试~~", Toast.LENGTH_SHORT).show();
				doGetCollegeList();
				break;
			}
			// Must precede show(): the first show runs SchoolDialog.onCreate, which builds the
			// province adapter from this list reference.
			schoolDialog.setprovince(provinces);
			schoolDialog.show();
			break;
		case R.id.stu_login_btn:// 学生登录
			stuLogin();
			break;
		case R.id.email_login_type_btn:
			turnCard();
			break;
		case R.id.email_login_btn:// 邮箱登录
			emailLogin();
			break;
		case R.id.stu_login_type_btn:
			turnCard();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order (student number, then password, then school), and the first failure
	 * shows a toast and stops.
	 */
	private void stuLogin()
	{
		loginType = 1;
		String sno = snoEdit.getText().toString();
		if (StringUtil.isEmpty(sno))
		{
			Toast.makeText(LaucherActivity.this, "请输入学号！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String snoPwd = snoPwdEdit.getText().toString();
			if (StringUtil.isEmpty(snoPwd))
			{
				Toast.makeText(LaucherActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
			}
			else if (school == null)
			{
				Toast.makeText(LaucherActivity.this, "请选择学校！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				doLogin(sno, snoPwd, school.schoolId);
			}
		}
	}

	/**
	 * Sets loginType to 2 before doLogin reads it; the field accepts either an email or a phone
	 * number, judged by the StringUtil checks.
	 */
	private void emailLogin()
	{
		loginType = 2;
		String email = emailEdit.getText().toString();
		if (StringUtil.isEmpty(email))
		{
			Toast.makeText(LaucherActivity.this, "请输入邮箱地址！", Toast.LENGTH_SHORT).show();
		}
		else if (!StringUtil.isEmail(email) && !StringUtil.isPhone(email))
		{
			Toast.makeText(LaucherActivity.this, "请输入正确的邮箱格式！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String emailPwd = emailPwdEdit.getText().toString();
			if (StringUtil.isEmpty(emailPwd))
			{
				Toast.makeText(LaucherActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// -1 is passed as schoolId, but the email branch of doLogin never sends it.
				doLogin(email, emailPwd, -1L);
			}
		}
	}

	/**
	 * Reads the field loginType rather than a parameter, so callers must set it first. loginNo and
	 * schoolId go in the query string and the password goes in the POST body, as an MD5 hex digest
	 * except for school 771.
	 */
	private void doLogin(final String loginNo, final String password, final long schoolId)
	{
		RequestParams params = new RequestParams();
		if (loginType == 1)
		{
			params.addQueryStringParameter("loginNo", loginNo);
			params.addQueryStringParameter("schoolId", schoolId + "");
			// school 771 receives the password unhashed; the password goes in the body, not the URL
			if (771L == schoolId)
			{
				params.addBodyParameter("password", password);
			}
			else
			{
				params.addBodyParameter("password", DigestUtils.md5Hex(password));
			}
			// Reads school.schoolName, so the student branch relies on school being non-null.
			LogUtil.d(TAG, "登录 请求参数: loginNo：" + loginNo + ", schoolId：" + schoolId + ", schoolName：" + school.schoolName);
		}
		else
		{
			params.addQueryStringParameter("loginNo", loginNo);
			params.addBodyParameter("password", DigestUtils.md5Hex(password));
			LogUtil.d(TAG, "登录 请求参数: loginNo：" + loginNo);
		}

		// The student login swaps the request prefix to the chosen school's URL before the URL is
		// built below; an email login keeps the current prefix.
		if (loginType == 1)
		{
			if (!StringUtil.isEmpty(school.schoolUrl))
			{
				Constants.Http_ZhiTu_Prefix = school.schoolUrl;
			}
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix + "pad.login.do", params,
				new RequestCallBack<String>()
				{
					@Override
					public void onStart()
					{
						LogUtil.i(TAG, "登录 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.login.do");
						app.showProgressDialog(LaucherActivity.this, "正在登录...");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						LogUtil.d(TAG, "登录 返回： " + responseInfo.result);
						// These defaults apply when the body cannot be parsed: returnCode stays 0
						// and the generic message is shown unless the JSON supplies msg.
						int returnCode = 0;
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try
						{
							JSONObject root = new JSONObject(responseInfo.result);
							returnCode = root.optInt("returnCode");
							returnMsg = root.optString("msg", returnMsg);
							if (Constants.Code_Return_Success == returnCode)
							{
								JSONObject data = root.optJSONObject("data");
								long userId = data.optLong("userId");
								String userName = data.optString("userName");
								String userHeadImg = data.optString("userHeadImg");
								app.user = new User(userId, userName, userHeadImg);
								// Student logins also save the school id, name and URL, which
								// onResume and the offline path read back; email logins save no
								// school.
								if (loginType == 1)
								{
									MyPreference.setLoginInfos(prefs, loginType, loginNo, password, school.schoolId, school.schoolName, school.schoolUrl, userId, userName, userHeadImg);
								}
								else
								{
									MyPreference.setLoginInfos(prefs, loginType, loginNo, password, userId, userName, userHeadImg);
								}
								LogUtil.d(TAG, "登录成功！ user: " + app.user.toPrint());
							}
							else
							{
								app.user = null;
								LogUtil.d(TAG, "登录失败 user:  " + app.user);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						// Each Set-Cookie header overwrites app.SessionId, so with two headers the
						// value of the second one is kept.
						Header[] headers = responseInfo.getHeaders("Set-Cookie");
						for (int i = 0; i < headers.length; i++)
						{
							Header header = headers[i];
							LogUtil.d(TAG, header.getName());
							app.SessionId = header.getValue();
						}

						app.dismissProgressDialog();

						// When an automatic login (saved userId) fails, the saved login is cleared
						// and the screen takes the same path as a new user: card animation plus
						// school-list request. A manual login failure only shows the message.
						if (Constants.Code_Return_Success != returnCode)
						{
							Toast.makeText(LaucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
							if (userId != -1L)
							{
								MyPreference.setLogout(prefs);
								userId = -1L;
								mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
								doGetCollegeList();
							}
						}
						else
						{
							// finish() comes before startActivity so this screen leaves the back
							// stack, and overridePendingTransition must follow startActivity to
							// apply the slide animations.
							Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
							finish();
							startActivity(intent);
							overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						// Only the progress dialog and a toast are handled here; userId and the
						// preferences stay unchanged.
						app.dismissProgressDialog();
						Toast.makeText(LaucherActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Built during field initialization on the UI thread, so messages run on the main looper and
	 * can touch views.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case Anim_Delay_What:
				// setFillAfter keeps the logo at its end position after the animation instead of
				// snapping back.
				logoViewUp.setFillAfter(true);
				logoView.startAnimation(logoViewUp);
				loginLayout.setVisibility(View.VISIBLE);
				loginLayout.startAnimation(loginLayoutUp);
				break;
			case Anim_My_Course:
				Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
				finish();
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				break;
			default:
				break;
			}
		}
	};

	private void turnCard()
	{
		enableRefresh = true;
		// The turn pivots around the centre of the student card, measured at the moment of the
		// tap.
		final float centerX = stuLoginLayout.getWidth() / 2.0f;
		final float centerY = stuLoginLayout.getHeight() / 2.0f;
		TrunAnimation trunAnim = null;
		if (stuLoginLayout.getVisibility() == View.VISIBLE)
		{
			// The flag passed to TrunAnimation is true when the student card is showing and false
			// when the email card is.
			trunAnim = new TrunAnimation(centerX, centerY, true);
		}
		else
		{
			trunAnim = new TrunAnimation(centerX, centerY, false);
		}
		if (trunAnim != null)
		{
			trunAnim.setInterpolatedTimeListener(new TrunInterpolatedTimeListener());
			trunAnim.setFillAfter(true);
			// The animation runs on loginLayout, which holds both cards, so the whole container
			// turns while setHint swaps its contents.
			loginLayout.startAnimation(trunAnim);
		}
	}

	/**
	 * Receives progress from TrunAnimation: a call at 0.47 does nothing, and at 0.53 the cards
	 * swap and enableRefresh is cleared, so later frames such as 0.8 leave them alone.
	 */
	class TrunInterpolatedTimeListener implements TrunAnimation.InterpolatedTimeListener
	{
		@Override
		public void interpolatedTime(float interpolatedTime)
		{
			// swap the visible card once, at the halfway point of the turn
			if (enableRefresh && interpolatedTime > 0.5f)
			{
				setHint();
				enableRefresh = false;
			}
		}
	}

	/**
	 * Swaps which card is shown; INVISIBLE rather than GONE keeps each card's space so the
	 * container size stays the same.
	 */
	private void setHint()
	{
		if (stuLoginLayout.getVisibility() == View.VISIBLE)
		{
			stuLoginLayout.setVisibility(View.INVISIBLE);
			emailLoginLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			emailLoginLayout.setVisibility(View.INVISIBLE);
			stuLoginLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends a POST with no parameters and fills provinces from data.collegeList when returnCode
	 * signals success; other codes show the server message or the generic one.
	 */
	private void doGetCollegeList()
	{
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_Get_College_List, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				LogUtil.d(TAG, "请求大学列表url：" + Constants.Http_Get_College_List);
				app.showProgressDialog(LaucherActivity.this);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				LogUtil.d(TAG, "大学列表 返回： " + responseInfo.result);
				int returnCode = 0;
				String returnMsg = "服务器或网络出现错误，请稍后再试~";
				try
				{
					JSONObject root = new JSONObject(responseInfo.result);
					returnCode = root.optInt("returnCode");
					returnMsg = root.optString("msg", returnMsg);
					if (Constants.Code_Return_Success == returnCode)
					{
						ParseHelper.parseProvinces(root.optJSONObject("data").optJSONArray("collegeList"), provinces);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				// Dismissed after parsing, so the progress dialog stays up until provinces has
				// been filled.
				app.dismissProgressDialog();
				if (Constants.Code_Return_Success != returnCode)
				{
					Toast.makeText(LaucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg)
			{
				app.dismissProgressDialog();
				Toast.makeText(LaucherActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Two-level picker: tapping a province slides in its school list, and tapping a school sets
	 * the activity's school and schoolEdit, then dismisses. The header row leads back to the
	 * province list.
	 */
	public class SchoolDialog extends Dialog
	{
		private Context mcontext;
		private List<Province> province;
		private ListView provinceList, schoolList;
		private RelativeLayout selectschoolLayout;
		private ImageView selectschoolback;
		private TextView selectschoolname;
		/**
		 * Index of the tapped province, kept because the school list listener's own position
		 * parameter shadows the outer one.
		 */
		private int position;
		private Animation pushRightOut, pushRightIn, pushLeftOut, pushLeftIn;

		public SchoolDialog(Context context, int theme)
		{
			super(context, theme);
			mcontext = context;
		}

		/**
		 * Must be called before the first show, because onCreate passes this reference to
		 * ProvinceAdapter only once.
		 */
		public void setprovince(List<Province> list)
		{
			this.province = list;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.schooldialog);
			initSchoolView();
			this.pushRightOut = AnimationUtils.loadAnimation(this.mcontext, R.anim.push_right_out);
			this.pushRightIn = AnimationUtils.loadAnimation(this.mcontext, R.anim.push_right_in);
			this.pushLeftOut = AnimationUtils.loadAnimation(this.mcontext, R.anim.push_left_out);
			this.pushLeftIn = AnimationUtils.loadAnimation(this.mcontext, R.anim.push_left_in);
		}

		private void initSchoolView()
		{
			selectschoolLayout = (RelativeLayout) findViewById(R.id.select_school_layout);
			selectschoolLayout.setOnClickListener(new selectschool());
			// The header stays unclickable until a province is chosen, so the back action has a
			// school list to return from.
			selectschoolLayout.setClickable(false);
			selectschoolback = (ImageView) findViewById(R.id.select_school_back);
			selectschoolname = (TextView) findViewById(R.id.select_school_name);
			provinceList = (ListView) findViewById(R.id.province);
			schoolList = (ListView) findViewById(R.id.school);
			provinceList.setAdapter(new ProvinceAdapter(mcontext, province));
			provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					SchoolDialog.this.position = position;
					selectschoolback.setVisibility(View.VISIBLE);
					selectschoolLayout.setClickable(true);
					selectschoolname.setText(province.get(position).provinceName);
					// A new SchoolAdapter and listener are set on each province tap, so the school
					// list always shows the province chosen last.
					schoolList.setAdapter(new SchoolAdapter(mcontext, province.get(position).schools));
					schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							schoolEdit.setText(province.get(SchoolDialog.this.position).schools.get(position).schoolName);
							// The chosen School object comes from the province list itself, and
							// stuLogin and doLogin later read its schoolId, schoolName and
							// schoolUrl.
							school = province.get(SchoolDialog.this.position).schools.get(position);
							dismiss();
						}
					});
					categoryAnim();
				}
			});
		}

		/**
		 * Picks the direction from whether schoolList is VISIBLE. Both lists are visible during
		 * the slide, and the one moving out is set to GONE in its animation's onAnimationEnd.
		 */
		private void categoryAnim()
		{
			if (schoolList.getVisibility() == View.VISIBLE)
			{
				provinceList.setVisibility(View.VISIBLE);
				selectschoolback.setVisibility(View.GONE);
				pushRightOut.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						schoolList.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationStart(Animation animation)
					{
					}
				});
				schoolList.startAnimation(this.pushRightOut);
				provinceList.startAnimation(this.pushRightIn);
			}
			else
			{
				schoolList.setVisibility(View.VISIBLE);
				pushLeftOut.setAnimationListener(new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{
						provinceList.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationStart(Animation animation)
					{
					}
				});
				provinceList.startAnimation(this.pushLeftOut);
				schoolList.startAnimation(this.pushLeftIn);
			}
		}

		public class selectschool implements View.OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				// Back action: disables the header, resets its title and slides back to the
				// province list.
				SchoolDialog.this.selectschoolLayout.setClickable(false);
				SchoolDialog.this.selectschoolname.setText("请选择学校");
				categoryAnim();
			}
		}

	}

	/**
	 * Null until the school field is first tapped; onClick creates it.
	 */
	private SchoolDialog schoolDialog;
	private RelativeLayout registerLayout;
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	/**
	 * Configures StatService, whose onResume and onPause calls above report this screen's visits.
	 */
	private void initBaidu()
	{
		StatService.setAppKey("YOUR_BAIDU_APP_KEY");
		StatService.setDebugOn(false);
	}

}
