/*
 * Handles sign-in. It validates phone and password input and sends both to the user endpoint with
 * Volley. A Handler then acts on the code in the JSON reply. On code 100 it stores id, token,
 * phone and the typed password in the config preferences and restarts AiRenService. It then waits
 * for the application's connection callback before opening IndexActivity. The login button is
 * disabled while a request is in flight and re-enabled on codes 100, 102 and 103 and on a network
 * error.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
	private SharedPreferences sp;
	private RelativeLayout login_rl;
	private Handler mHandler;
	private TextView register, repwd;
	private EditText pwd, phone;
	private Button login;
	private String value_phone, value_pwd;
	private String u_id, u_token, u_phone;
	private RequestQueue queue;
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static LoginActivity loginActivity;
	private MyApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("config", MODE_PRIVATE);
		setContentView(R.layout.activity_login);
		application = (MyApplication) getApplicationContext();
		application.addActivity(this);
		loginActivity = this;
		initView();
		initListener();
	}
	private void initView() {
		login_rl = (RelativeLayout) findViewById(R.id.login_rl);
		register = (TextView) findViewById(R.id.login_register);
		phone = (EditText) findViewById(R.id.login_phone);
		pwd = (EditText) findViewById(R.id.login_pwd);
		repwd = (TextView) findViewById(R.id.login_repwd);
		login = (Button) findViewById(R.id.login_login);

		// Prefills from the u_phone and pwd keys saved after a successful login; on first use both
		// fields are empty.
		phone.setText(sp.getString("u_phone", ""));
		pwd.setText(sp.getString("pwd", ""));
	}
	private void initListener(){
		// Tapping the background hides the soft keyboard.
		login_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this,
						RegisterActivity.class));
				finish();
			}
		});
		repwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, RepwdActivity.class));
				finish();
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				value_phone = phone.getText().toString();
				value_pwd = pwd.getText().toString();
				// Checks run in order and stop at the first failure: empty phone, phone under 11
				// characters, empty password, then network availability. For example, a 10-digit
				// phone shows the invalid-phone toast and sends no request.
				if (value_phone.isEmpty()) {
					Toast.makeText(LoginActivity.this, "手机号不能为空",
							Toast.LENGTH_SHORT).show();
				}else if(value_phone.length()<11){
					Toast.makeText(LoginActivity.this, "手机号不合法",
							Toast.LENGTH_SHORT).show();
				}else if (value_pwd.isEmpty()) {
					Toast.makeText(LoginActivity.this, "密码不能为空",
							Toast.LENGTH_SHORT).show();
				}else {
					if (!IsNetWork.isNetworkAvailable(LoginActivity.this)) {
						Toast.makeText(LoginActivity.this, "当前网络不可用",
								Toast.LENGTH_SHORT).show();
					}else {
						login();
						// The button stays unclickable until a reply or error handler calls
						// setClickable(true), which blocks repeat submissions.
						login.setClickable(false);
					}
				}
			}
		});
		// The handler is built at the end of initListener, before any click can fire, so mHandler
		// is set by the time a Volley response posts to it.
		mHandler= new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					String results = (String) msg.obj;
					// what 0 carries the reply JSON as a String; an empty string is skipped
					// entirely.
					if (!results.isEmpty()) {
						try {
							JSONObject root = new JSONObject((String) msg.obj);
							String message_msg = root.getString("msg");
							String message_code = root.getString("code");
							if (message_code.equals("100")) {
								login.setClickable(true);
								// The old token is removed before the data array is read. If the
								// array is empty, no new token is written and u_phone keeps its
								// previous field value.
								sp.edit().remove("token").apply();
								JSONArray data = root.getJSONArray("data");
								// Each element overwrites phone, id and token, so when there are
								// several entries the last one wins.
								for (int i = 0; i < data.length(); i++) {
									JSONObject o = (JSONObject) data.get(i);
									u_id = o.getString("u_id");
									u_token = o.getString("u_token");
									u_phone = o.getString("u_phone");

									sp.edit().putString("phone", u_phone)
											.apply();
									sp.edit().putString("id", u_id).apply();
									sp.edit().putString("token", u_token).apply();
								}
								sp.edit().putString("u_phone", u_phone).apply();
								sp.edit().putString("pwd",pwd.getText().toString()).apply();
								// When Qvalue.isServerWork is set, the service is stopped before
								// the start below.
								if (Qvalue.isServerWork) {
									stopService(new Intent(LoginActivity.this, AiRenService.class));
								}
								startService(new Intent(LoginActivity.this, AiRenService.class));
								// Navigation waits for the application object to report a
								// connection through this callback; a disconnect only shows a
								// toast and stays on this screen.
								application.setCallBack(new MyApplication.CallBack() {
									@Override
									public void isContectedCallBack() {
										startActivity(new Intent(LoginActivity.this, IndexActivity.class));
										finish();
									}

									@Override
									public void disContectedCallBack() {
										Toast.makeText(LoginActivity.this,
												"网络不可用",
												Toast.LENGTH_SHORT).show();
									}
								});
							}else if(message_code.equals("103")){
								// Code 103 clears the password field and code 102 clears the phone
								// field; both show the server's msg text and re-enable the button.
								login.setClickable(true);
								pwd.setText("");
								pwd.setFocusable(true);
								Toast.makeText(LoginActivity.this, message_msg,
										Toast.LENGTH_SHORT).show();
							}else if(message_code.equals("102")){
								login.setClickable(true);
								Toast.makeText(LoginActivity.this, message_msg,
										Toast.LENGTH_SHORT).show();
								phone.setText("");
								phone.setFocusable(true);
							}else if(message_code.equals("101")){
								// Code 101 ends the whole process at once.
								System.exit(0);
							}
						} catch (JSONException e) {
							Log.w("错误", "错误");
							e.printStackTrace();
						}
					}
				}
			};
		};
	}
	
	/**
	 * The phone and password are URI-encoded into the path of a GET request. For example, a
	 * password containing '/' becomes %2F and stays one path segment.
	 */
	private void login() {
		JSONObject root = new JSONObject();
		value_phone = phone.getText().toString();
		value_pwd = pwd.getText().toString();
		try {
			root.put("u_phone", value_phone);
			root.put("u_password", value_pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A new request queue is created on every call.
		queue = Volley.newRequestQueue(this);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				"https://www.service.example/api/v1.0/user/" + Uri.encode(value_phone) + "/" + Uri.encode(value_pwd),
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// The reply is turned into a String and posted to mHandler, which parses
						// it again.
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.obj = jsonObject.toString();
						mHandler.sendMessage(msg);
					}
					
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						login.setClickable(true);
						Toast.makeText(LoginActivity.this, "当前网络不可用",
								Toast.LENGTH_SHORT).show();
					}
				});
		queue.add(request);
	}
	
	/**
	 * Sends the same request as login, using the saved u_phone and pwd, and sends nothing when
	 * either is empty. Its error path shows a toast but does not touch the login button.
	 */
	private void automaticLogin() {
		String ph = sp.getString("u_phone", "");
		String pw = sp.getString("pwd", "");
		
		if (ph.equals("") || pw.equals("")) {
			
		}else {
			JSONObject root = new JSONObject();
			try {
				root.put("u_phone", ph);
				root.put("u_password", pw);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			queue = Volley.newRequestQueue(this);
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
					"https://www.service.example/api/v1.0/user/" + Uri.encode(ph) + "/" + Uri.encode(pw),
					null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					Message msg = mHandler.obtainMessage();
					msg.what = 0;
					msg.obj = jsonObject.toString();
					mHandler.sendMessage(msg);
				}
				
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Toast.makeText(LoginActivity.this, "当前网络不可用",
							Toast.LENGTH_SHORT).show();
				}
			});
			queue.add(request);
		}
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes only this screen; returning false reports every key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference stops it from holding this destroyed activity.
		loginActivity = null;
		System.gc();
		System.runFinalization();
	}
}
