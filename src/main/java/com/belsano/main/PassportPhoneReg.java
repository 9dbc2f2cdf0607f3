/*
 * Shows a non-cancelable dialog that signs a user in, or registers them, with a phone number and
 * an SMS code. Get-code posts codetype login to sendcode, and a 200 reply reaches mHandler, which
 * locks the button behind a countdown. Submit posts the number and code to smslogin while a
 * loading label is shown. On a 200 reply it stores the account through Passport, keyed by the
 * phone or by the returned username. The back button and the background container both return to
 * the login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手机注册/登录界面
 * */
@SuppressWarnings("deprecation")
public class PassportPhoneReg extends Dialog {
	/**
	 * Static. Each constructor call replaces it, and every toast and resource lookup in this
	 * dialog uses it.
	 */
	private static Activity sContext;
	private Button mGetCode;
	private EditText mPhoneNumber,mAuthCode;
	/**
	 * Captured at submit time and reused when storing the account, so the stored name matches the
	 * number that was sent.
	 */
	private String mPhone = "";
	private Handler mHandler;
	/**
	 * Read once at construction. It changes only the title and button text, since both modes post
	 * to the same smslogin endpoint.
	 */
	private boolean isPhoneReg = false;
	
	public PassportPhoneReg(Context context ) {
        super(context);
        sContext = (Activity)context;
        isPhoneReg = NB.getInstance().isPhoneReg();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		 this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     this.setCancelable(false);
	     this.setContentView(NBResFinder.getId(sContext,"layout","passport_phone_reg"));
	     
		 mGetCode = this.findViewById(NBResFinder.getId(sContext,"id","btGetCode"));
	     mGetCode.setOnClickListener(btGetCodeClick());
	     Button phoneLoginBtn =this.findViewById(NBResFinder.getId(sContext,"id","PhoneloginBtn"));
	     phoneLoginBtn.setOnClickListener(btRegOrloginClick());
	     // The labels change only in registration mode; otherwise the layout's own text stays.
	     if(this.isPhoneReg){
	    	 ((TextView)this.findViewById(NBResFinder.getId(sContext,"id","phoneLoginTextV"))).setText("手机号注册");
	    	 phoneLoginBtn.setText("立即注册");
	     }
	     this.findViewById(NBResFinder.getId(sContext,"id","backkBtn")).setOnClickListener(btBackClick());
	     // Tapping the background container does the same as the back button.
	     this.findViewById(NBResFinder.getId(sContext,"id","phoneRegRelativeL")).setOnClickListener(phoneRegBackClick());
	     mPhoneNumber = this.findViewById(NBResFinder.getId(sContext,"id","etPhoneNumber"));      
	     mAuthCode = this.findViewById(NBResFinder.getId(sContext,"id","etAuthCode"));
	     
	     // Bound to the looper of the thread running onCreate, so a message sent from the HTTP
	     // callback updates the button on that thread.
	     mHandler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		            switch (msg.what) {
		            case 200:
		            	final int delay = msg.getData().getInt("delay");
		            	mGetCode.setClickable(false);
    	        		mGetCode.setEnabled(false);
    	        		mGetCode.setBackgroundResource(NBResFinder.getId(sContext,"drawable","btn_getcode_shape2"));
    	        		// Example: a delay of 30 runs a 30000 ms timer with one-second ticks and
    	        		// shows 29 once 29600 ms remain. onFinish then restores the button text,
    	        		// state and background.
    	        		new CountDownTimer(delay*1000,1000){
    						@Override
    						public void onTick(long millisUntilFinished) {
    							mGetCode.setText(millisUntilFinished/1000+"秒后可重新获取");	
    							mAuthCode.requestFocus();
    						}
    						@Override
    						public void onFinish() {
    							mGetCode.setClickable(true);
    							mGetCode.setText("获取验证码");
    							mGetCode.setEnabled(true);
    							mGetCode.setBackgroundResource(NBResFinder.getId(sContext,"drawable","btn_getcode_shape1"));
    						}
    	        		}.start();
		                break;     
		            default:
		                break;
		            }
		        }
		    };
	}
	
	private View.OnClickListener btGetCodeClick(){
		return new View.OnClickListener() {
			public void onClick(View v) {		
				final String phone = mPhoneNumber.getText().toString().trim();
				Map<String,String> params = new HashMap<String,String>();
				// codetype login asks for a sign-in code, not the bind code.
				params.put("codetype", "login");
		        params.put("mobile", phone);
			    NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
	        		@Override
					public void onSuccess(JSONObject result) {
	        			JSONObject jsonData = result.optJSONObject("data");
	        			// Without a data object the reply goes to onFailed, which shows the
	        			// top-level msg or the fixed 999 text.
	        			if (jsonData == null) {
		 		            onFailed(result);
		 		       } else {
		 		            final int code = result.optInt("code");
		 		            final int delay = jsonData.optInt("delay");
		 		            String msg = result.optString("msg");
		 		            switch (code) {
		 		            // Only 200 forwards the delay to mHandler to start the countdown. 401,
		 		            // 402 and 406 just show the server text, and other codes show nothing.
		 		            case 200:
		 		            	Message message = new Message();
		 		                message.what = code;
		 		                Bundle bundle = new Bundle();
		 		                bundle.putInt("delay", delay);
		 		                message.setData(bundle);
		 		            	mHandler.sendMessage(message);	 		   
		 		            	Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
		 		                break;
		 		            case 402:
		 		            	Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
		 		                break;
		 		            case 401:
		 		            	Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
		 		            	break;	
		 		            case 406:
		 		            	Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
		 		            	break;              
		 		            default:
		 		            	break;
		 		            }
		 		       }
	        		}
	        		@Override
	        		public void onFailed(JSONObject result) {
	        			String msg = result.optString("msg");
	        			int code = result.optInt("code");
						if(code==999){
	        				msg="获取验证码失败，请重试(999)";
	        			}
            			Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();  
					}}); 
			}
			
		};
	};

	private View.OnClickListener btRegOrloginClick(){
		return new View.OnClickListener() {		
			public void onClick(View v){
				String smscode = mAuthCode.getText().toString();
				mPhone = mPhoneNumber.getText().toString().trim();
				Map<String,String> params = new HashMap<String,String>();
				params.put("smscode", smscode);
	            params.put("mobile", mPhone);
	            // Both callbacks below hide this label before doing anything else.
	            NBLoading.getInstance().setLabel("登录中...").show();
				NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/smslogin", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
            		public void onSuccess(JSONObject result) {
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
					 	if (jsonData == null) {
	                        onFailed(result);
	                   } else {
	                	   	// msg, uid, token, password, username and mobile_bind all come from
	                	   	// the data object, and missing keys read as empty strings.
	                	   	String msg = jsonData.optString("msg");
	                	   	int code = result.optInt("code");
	                	   	String uid = jsonData.optString("uid");				//pf uid
	                        String token = jsonData.optString("token");
	                        String password = jsonData.optString("password");
	                        String username = jsonData.optString("username");
                        	String mobileBind = jsonData.optString("mobile_bind");
	                        switch(code){
	                       	case 200:	
	                       		// An empty username makes the phone number the account name: the
	                       		// user is stored under the phone, loginSuccess gets false, and the
	                       		// token is also saved under the phone. Otherwise the returned
	                       		// username is stored, loginSuccess gets true, and addToken is not
	                       		// called.
	                       		if(username.equals("")){
	                       			Passport.getInstance().addUser(mPhone, password,true);
                                	Passport.getInstance().loginSuccess(uid, token, false,mobileBind);
                                	Passport.getInstance().addToken(mPhone, token);
                                	Log.e("NB", "cun token");
	                       		}else{
	                       			Passport.getInstance().addUser(username, password,true);
                                	Passport.getInstance().loginSuccess(uid, token, true,mobileBind);
	                       		}
	                       		break;				
	                       	case 406:
	                       		Toast.makeText(sContext, msg,Toast.LENGTH_SHORT).show(); 
	                       		break;
	                       	// Unlisted codes show no toast. This dialog itself is not dismissed
	                       	// anywhere in this handler.
	                       	default:
	                       		break;
	                       	}
					 	}
	                }
					@Override
					public void onFailed(JSONObject result) {
						NBLoading.getInstance().hide();
						// Shows the top-level msg with no special text for code 999, unlike the
						// get-code failure handler.
						String msg = result.optString("msg");
						Toast.makeText(sContext, msg,Toast.LENGTH_SHORT).show();
					}
                });
				
			}
		};
	}
	
	//返回登录页面
	private View.OnClickListener btBackClick(){
		return new View.OnClickListener() {		
			public void onClick(View v) {
				// Asks Passport to show the login view; this listener does not dismiss the dialog
				// itself.
				Passport.getInstance().showLoginView();
			}
		};
	}
	
	//返回登录页面
		private View.OnClickListener phoneRegBackClick(){
			return new View.OnClickListener() {		
				public void onClick(View v) {
					Passport.getInstance().showLoginView();
				}
			};
		}
}
