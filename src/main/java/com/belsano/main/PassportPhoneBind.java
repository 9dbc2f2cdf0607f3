/*
 * Shows a non-cancelable dialog that binds a phone number to the account identified by the uid and
 * token passed in. The get-code button posts the number to the sendcode endpoint with codetype
 * bind. A 200 reply is forwarded through mHandler, which disables the button and runs a countdown
 * of the server's delay seconds. The bind button sends the code, number, uid and token with
 * replace set to 0. A 300 reply opens a yes/no prompt, and yes repeats the request with replace
 * set to 1. A 200 bind reply closes the dialog.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportPhoneBind extends Dialog {
	/**
	 * Static and overwritten by each constructor call, so it holds the Activity of the most
	 * recently built dialog. The cast throws ClassCastException for a context that is not an
	 * Activity.
	 */
	private static Activity sContext;
	private Button mGetCode;
	private EditText mPhoneNumber,mAuthCode;
	/**
	 * Set once in the constructor and sent unchanged in every bind request, including replace
	 * retries.
	 */
	private String mToken,mUid;
	/**
	 * Refilled from the number field on each bind attempt, so a replace retry sends whatever is
	 * typed at that moment.
	 */
	private String mPhone = "";
	private Handler mHandler;
	public PassportPhoneBind(Context context,String uid,String token ) {
        super(context);
        sContext = (Activity)context;
        mUid = uid;
        mToken = token;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		 // Each layout, id and drawable below is resolved from its name string through NBResFinder
		 // rather than from an R constant.
		 this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     // The back key and outside taps do not close the dialog. Only the close button and a
	     // code-200 bind reply call dismiss.
	     this.setCancelable(false);
	     this.setContentView(NBResFinder.getId(sContext,"layout","passport_phone_bind"));
	     
		 mGetCode = this.findViewById(NBResFinder.getId(sContext,"id","btGetCode"));
	     mGetCode.setOnClickListener(btGetCodeClick());
	     this.findViewById(NBResFinder.getId(sContext,"id","BindBtn")).setOnClickListener(BindClick());
	     this.findViewById(NBResFinder.getId(sContext,"id","closeBtn")).setOnClickListener(closeBtnClick());
	     mPhoneNumber = this.findViewById(NBResFinder.getId(sContext,"id","etPhoneNumber"));      
	     mAuthCode = this.findViewById(NBResFinder.getId(sContext,"id","etAuthCode"));
	     
	     // Built with the no-argument constructor, so it runs on the looper of the thread calling
	     // onCreate. The countdown and button changes therefore happen there, whichever thread
	     // sends the message.
	     mHandler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		            switch (msg.what) {
		            case 200:
		            	// Example: a delay of 60 gives a 60000 ms timer ticking each second, and
		            	// integer division shows 59400 ms left as 59. A missing delay reads as 0,
		            	// so the button is re-enabled almost at once.
		            	final int delay = msg.getData().getInt("delay");
		            	mGetCode.setClickable(false);
    	        		mGetCode.setEnabled(false);
    	        		mGetCode.setBackgroundResource(NBResFinder.getId(sContext,"drawable","btn_getcode_shape2"));
    	        		new CountDownTimer(delay*1000,1000){

    						@Override
    						public void onTick(long millisUntilFinished) {
    							mGetCode.setText(millisUntilFinished/1000L+"秒后可重新获取");	
    							// Focus is pushed to the code field on every tick, not just once.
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
				params.put("codetype", "bind");
		        params.put("mobile", phone);
			    // The number is only trimmed before sending; no format check happens on this side.
			    NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
	        		@Override
					public void onSuccess(JSONObject result) {
	        			JSONObject jsonData = result.optJSONObject("data");
	        			// A reply without a data object is treated as a failure and goes to
	        			// onFailed, which reads code and msg from the top level.
	        			if (jsonData == null) {
		 		            onFailed(result);
		 		       } else {
		 		            final int code = result.optInt("code");
		 		            final int delay = jsonData.optInt("delay");
		 		            String msg = result.optString("msg");
		 		            switch (code) {
		 		            case 200:
		 		            	// Only code 200 starts the countdown. Its delay travels in the
		 		            	// message bundle under the same key the handler reads.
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
		 		            // Codes not listed here show nothing.
		 		            default:
		 		            	break;
		 		            }
		 		       }
	        		}
	        		@Override
	        		public void onFailed(JSONObject result) {
	        			String msg = result.optString("msg");
	        			int code = result.optInt("code");
						// Code 999 swaps the server text for a fixed retry message. Any other code
						// shows msg as received, which is an empty string when the key is absent.
						if(code==999){
	        				msg="获取验证码失败，请重试(999)";
	        			}
            			Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();  
					}}); 
			}
			
		};
	};

	/**
	 * The first attempt always sends replace 0; the replace path starts only from the confirmation
	 * prompt.
	 */
	private View.OnClickListener BindClick(){
		return new View.OnClickListener() {		
			public void onClick(View v){
				phoneBind("0");	
			}
		};
	}
	
	/*
	 * 手機绑定
	 * */
	private void phoneBind(String replace){
		String smscode = mAuthCode.getText().toString();
		mPhone = mPhoneNumber.getText().toString().trim();
		String replaceValue ="";
		// Any value other than "1" becomes "0", so the server only ever receives one of these two.
		if(replace.equals("1")){
			replaceValue = replace;
		}else{
			replaceValue= "0";
		}
		Map<String,String> params = new HashMap<String, String>();
		params.put("smscode",smscode );
		params.put("mobile", mPhone);
		params.put("uid", mUid);
		params.put("token", mToken);
		params.put("replace", replaceValue);
		NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/bind", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
		 	@Override
		 	public void onSuccess(JSONObject result) {
		 		JSONObject jsonData = result.optJSONObject("data");
			 	if (jsonData == null) {onFailed(result);} 
			 	else {	
			 		// The text comes from data.msg, while the code comes from the top level of the
			 		// reply.
			 		String msg = jsonData.optString("msg");
			 		int code = result.optInt("code");
			 		switch(code){
			 		case 200:
			 			Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
			 			PassportPhoneBind.this.dismiss();
			 			break;
			 		// Code 300 hands the server text to the prompt, and choosing yes calls
			 		// phoneBind again with replace 1.
			 		case 300:						//该手机号已经绑定过
			 			isReplacePhone(msg);
			 			break;
			 		case 406:
			 			Toast.makeText(sContext, msg,Toast.LENGTH_SHORT).show(); 
			 			break;
			 		default:
			 			Toast.makeText(sContext, "手机号绑定异常",Toast.LENGTH_SHORT).show(); 
			 			break;
			 		}
			 	}
		 	}
		 	@Override
		  	public void onFailed(JSONObject result) {
		 		// Failure replies run the same code switch as success replies, so a 200 arriving
		 		// here still closes the dialog. Without a data object, only the generic message is
		 		// shown.
		 		JSONObject jsonData = result.optJSONObject("data");
			 	if (jsonData == null) {
			 		Toast.makeText(sContext, "手机号绑定异常",Toast.LENGTH_SHORT).show(); 
			 	} 
			 	else {	
			 		String msg = jsonData.optString("msg");
			 		int code = result.optInt("code");
			 		switch(code){
			 		case 200:
			 			Toast.makeText(sContext,msg,Toast.LENGTH_SHORT).show();
			 			PassportPhoneBind.this.dismiss();
			 			break;
			 		case 300:						//该手机号已经绑定过
			 			isReplacePhone(msg);
			 			break;
			 		case 406:
			 			Toast.makeText(sContext, msg,Toast.LENGTH_SHORT).show(); 
			 			break;
			 		default:
			 			Toast.makeText(sContext, "手机号绑定异常",Toast.LENGTH_SHORT).show(); 
			 			break;
			 		}
			 	}
		 	}});
	}
	
//	是否替換手機
	private void isReplacePhone(String msg){
		// Not cancelable, so the user must pick a button. Choosing no leaves the bind dialog open
		// with its fields intact.
		new AlertDialog.Builder(sContext)
	     .setMessage(msg)
	      .setNegativeButton("否", new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	          }
	      })
	      .setPositiveButton("是", new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	        	  phoneBind("1");
	          }
	      })
	      .setCancelable(false)
	      .create().show();		 
	}

	
	private View.OnClickListener closeBtnClick(){
		return new View.OnClickListener() {		
			public void onClick(View v) {
				// Closes without sending any request and reports no result back from this class.
				PassportPhoneBind.this.dismiss();		
			}
		};
	}
}
