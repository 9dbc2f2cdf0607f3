/*
 * Runs a web game inside a platform SDK. Startup initialises BELSANO; result code 100 triggers its
 * login, and login success (200) passes uid and token to LFFSdk.init. That returns a game URL,
 * which is loaded into a WebView created on first use. Game events come back through an
 * SDKUpdateListener passed to the WebView client, which forwards role, server and payment data to
 * BELSANO. The cmUserId saved at login is the thread between them: every role submission uses
 * "ROLE" + cmUserId as role id. Activity lifecycle events are forwarded to BELSANO, and the back
 * key asks before exiting.
 */
package com.caldelor.game.ylyh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lufeifan.game.LFFSDK.LFFSdk;
import com.lufeifan.game.LFFSDK.LogUtil;
import com.lufeifan.game.LFFSDK.SDKLoginListener;
import com.lufeifan.game.LFFSDK.SDKUpdateListener;
import com.lufeifan.game.LFFSDK.SharedPrefsUtil;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.main.BELSANO;
import com.ralvotix.kaililong01.hhjd.R;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    private RelativeLayout webLayout;
    private ImageView startImage;
    private TextView startText;
    private WebView gameView = null;

    /**
     * Empty until login result 200; afterwards "ROLE" + this value is sent as both roleId and
     * cpUid.
     */
    private String cmUserId = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lffsdkdemo_main_port);

		InputMethodHelper.assistActivity(MainActivity.this);
		
		//初始化
		webLayout = findViewById(R.id.webLayout);
		startImage = findViewById(R.id.startImage);
		startText = findViewById(R.id.startText);
		
		// Everything after this is driven by the SDK callback below, starting with result code
		// 100.
		initGameSdk();
	}

	private void initGameSdk() {
		// A single callback receives every SDK result code. Only 100 (start login) and 200 (start
		// LFFSdk) change the flow; all other codes are only logged.
		BELSANO.getInstance().init(this, new NBResult() {
			@Override
			public void onResult(int resultCode, Map<String, String> params) {
				switch (resultCode) {

					case 100://初始化成功
						String pfid = params.get("pfid");
						LogUtil.d(TAG, "初始化成功:" + pfid);
						pfid.equals("998");
						// Login is requested only from the init-success branch, so it always
						// follows a successful init.
						BELSANO.getInstance().login();
						break;
					case 101://初始化失败
						LogUtil.d(TAG, "初始化失败");
						break;

					case 500://退出成功
						LogUtil.d(TAG, "SDK已成功退出");
						break;

					case 200://登录成功
						String uid = params.get("pfUid");
						String token = params.get("pfToken");
						// Stored before LFFSdk.init so that later listener callbacks can build
						// role ids from it.
						cmUserId = uid;

						LFFSdk.init(MainActivity.this, uid, token, new SDKLoginListener(){
							@Override
							public void loginGame(String loginUrl) {
								// 登录成功
								Toast.makeText(MainActivity.this, "登录成功，欢迎回来！", Toast.LENGTH_SHORT).show();

								startText.setText("穿越中……");

								LogUtil.d(TAG, "登录成功:" + loginUrl );
								// The status text is set to the travelling message just before the
								// game page starts loading; the splash is hidden later by a timer.
								LoginGameWebView(loginUrl);
							}
						});
						break;
					case 201://登录失败
						LogUtil.d(TAG, "登录失败");
						break;

					case 400://登出成功
						LogUtil.d(TAG, "登出成功");
						break;
					case 401://登出失败
						LogUtil.d(TAG, "登出失败");
						break;
					// Payment results are only logged here; nothing in this class credits the
					// purchase.
					case 300://支付成功
						String orderId = params.get("cpOrderId");

						LogUtil.d(TAG, "支付成功:订单号:" + orderId );
						break;
					case 301://支付失败
						orderId = params.get("cpOrderId");

						LogUtil.d(TAG, "支付失败:订单号:" + orderId );
						break;
					case 307://手机绑定成功
						LogUtil.d(TAG, "手机绑定成功");
						break;
					case 405://获取验证码成功
						String code = params.get("code");
						String msg = params.get("msg");
						LogUtil.d(TAG, "手机获取验证码成功(SDK无界面版)" + "code/msg:" + code + "/" + msg );
						break;
					case 404://获取验证码失败
						String code2 = params.get("code");
						String msg2 = params.get("msg");
						LogUtil.d(TAG, "手机获取验证码失败(SDK无界面版)" + "code/msg:" + code2 + "/" + msg2 );
						break;
					case 402://手机单独绑定成功
						String code3 = params.get("code");
						String msg3 = params.get("msg");
						LogUtil.d(TAG, "手机绑定成功(SDK无界面版)" + "code/msg:" + code3 + "/" + msg3 );
						break;
					case 403://手机单独绑定失败
						String code4 = params.get("code");
						String msg4 = params.get("msg");
						LogUtil.d(TAG, "手机绑定失败(SDK无界面版):" + "code/msg:" + code4 + "/" + msg4 );
						break;

					case 406://账号是否绑定检查成功
						String code5 = params.get("code");
						String msg5 = params.get("msg");
						String data5 = params.get("data");
						String is_bind_mobile5 = params.get("is_bind_mobile");
						LogUtil.d(TAG, "账号是否绑定检查成功" + "code/msg/data/is_bind_mobile:" + code5 + "/" +  msg5 + "/" +  data5 + "/" +  is_bind_mobile5);
						break;
					case 407://账号是否绑定检查失败
						String code6 = params.get("code");
						String msg6 = params.get("msg");
						String data6 = params.get("data");
						String is_bind_mobile6 = params.get("is_bind_mobile");
						LogUtil.d(TAG, "账号是否绑定检查失败" + "code/msg/data/is_bind_mobile:" + code6 + "/" +  msg6 + "/" +  data6 + "/" +  is_bind_mobile6);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 创建游戏WebView并加载登录地址
	 * @param url
	 */
	private void LoginGameWebView(String url) {
        // The WebView is built only once; a repeated login reuses it but installs a new client and
        // listener. Adding it at index 0 places it beneath startImage and startText, which stay on
        // top until hidden.
        if(gameView == null){
            gameView = new WebView(MainActivity.this);
            RelativeLayout.LayoutParams weblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            webLayout.addView(gameView,0, weblp);

            WebSettings webSettings = gameView.getSettings();
            // 不使用缓存
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // 启动数据库存储API
            webSettings.setDatabaseEnabled(true);
            // 启用DOM存储API
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            // 开启javascript功能
            webSettings.setJavaScriptEnabled(true);
            // 设置自适应,缩放
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            gameView.setLayerType(View.LAYER_TYPE_NONE,null);
        }
		// updateNick submits CREATE_ROLE with level "1" and the current time in milliseconds as
		// creation time. updateLevel submits ROLE_LEVELUP with the new level. loginServer submits
		// SELECT_SERVER with the server name.
		SDKUpdateListener sdkUpdateListener = new SDKUpdateListener() {
            @Override
            public void updateNick(String serverId, String role_name) {
                // 更新角色
                SharedPrefsUtil.putValue(MainActivity.this, "lffsdk_info",
                        "role_name", role_name);
                // ************更新服务器信息*******************
                updateSdkInfo(NBServerRoleSubmitTypes.CREATE_ROLE, serverId, "","ROLE" + cmUserId, role_name,"1", System.currentTimeMillis()+"");
            }

            @Override
            public void updateLevel(String serverId, String role_name, int level) {
                // 更新等级
                SharedPrefsUtil.putValue(MainActivity.this, "lffsdk_info",
                        "role_name", role_name);
                // 更新服务器信息
                updateSdkInfo(NBServerRoleSubmitTypes.ROLE_LEVELUP, serverId,"","ROLE" + cmUserId, role_name,String.valueOf(level), "");
            }

            @Override
            public void loginServer(String serverid, String servername) {
                // 更新登陆服务器
                String role_name = SharedPrefsUtil.getValue(
                        MainActivity.this, "lffsdk_info", "role_name", "");
                // ************更新服务器信息*******************
                updateSdkInfo(
                        NBServerRoleSubmitTypes.SELECT_SERVER,
                        serverid,
                        servername,
                        "ROLE" + cmUserId, role_name,"", "");
            }

            @Override
            public void recharge(String serverId, int rechargeValue, String cporderid, String extraPayInfo) {
                NBPayInfo payInfo = new NBPayInfo();
                payInfo.setCpOrderId(cporderid);// 订单号
                payInfo.setGoodsId("充值");
                payInfo.setGoodsName("充值");
                payInfo.setGoodsDesc("充值");
                // The amount is in fen, so rechargeValue is in yuan: a value of 6 gives an order
                // amount of 600 and a coin count of 60.
                payInfo.setOrderAmount(rechargeValue * 100);// 订单价格，单位分
                payInfo.setUnitName("金币");
                payInfo.setGoodsNum(1);
                payInfo.setGoinNum(rechargeValue * 10);// 可购买个数
                payInfo.setCpExtra(extraPayInfo);// 可存储用户购买信息
                BELSANO.getInstance().pay(payInfo);
            }
        };
		// onPageStarted only delegates to super, while onPageFinished does not call super, so
		// H5WebViewClient's own handling of page finish is skipped.
		gameView.setWebViewClient(new H5WebViewClient(this,url,sdkUpdateListener){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}


			@Override
			public void onPageFinished(WebView view, String url) {
			}		
			
			
		});

		LogUtil.i("LFF","loadUrl=" + url);
		gameView.loadUrl(url); 
		
		// The splash is hidden 3 seconds after loadUrl, whether or not the page has finished
		// loading.
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	startImage.setVisibility(View.GONE);
            	startText.setVisibility(View.GONE);
            }
        }, 3000);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a dialog whose positive button is labelled cancel and does nothing; the
		// negative button confirms exit. True consumes the back key, while every other key returns
		// false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {

        	new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)  
	           .setMessage("确定要退出游戏吗？")
	           .setPositiveButton("取 消", null)
	           .setNegativeButton("是 的", new DialogInterface.OnClickListener() { 
			          @Override
			          public void onClick(DialogInterface dialog, int which) {
						  // The SDK exits first; then finish is called, and System.exit ends the
						  // process right away.
						  BELSANO.getInstance().exit();
			        	  MainActivity.this.finish();
						  System.exit(0);
			          }              
              })
	           .show();

			return true;
		}
		
		return false;
	}
	
	/**
	 * 向SDK提交区服和角色信息
	 * 
	 * @param type
	 *            操作类型
	 */
    private void updateSdkInfo(NBServerRoleSubmitTypes type, String serverId,
                               String serverName, String role_id, String role_name,
                               String role_level, String role_create_time) {
        // Each submission sends the same seven keys; fields a callback lacks are sent as empty
        // strings, and cpUid always equals roleId.
        Map<String, String> serverRoleMap = new HashMap<String, String>();
        serverRoleMap.put("serverId", serverId);
        serverRoleMap.put("serverName", serverName);
        serverRoleMap.put("roleId", role_id);
        serverRoleMap.put("roleName", role_name);
        serverRoleMap.put("roleLevel", role_level);
        serverRoleMap.put("roleCreateTime", role_create_time);
        serverRoleMap.put("cpUid", role_id);// 使用角色id作为cpUid

		BELSANO.getInstance().submitServerAndRole(type,serverRoleMap);
    }
    
    
	/**
	 * 横竖屏幕切换
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BELSANO receives every resume and pause so it can track foreground state alongside the
		// activity.
		BELSANO.getInstance().onResume();
	}
	@Override
	protected void onPause() {
        super.onPause();
        BELSANO.getInstance().onPause();
    }

	@Override
    protected void onDestroy()
    {
		super.onDestroy();
		if(gameView!= null){
			
			// A blank page is loaded and the cache and history cleared first. The view is then
			// detached from its parent before destroy is called.
			gameView.loadDataWithBaseURL(null,"", "text/html",  "utf-8", null);
			gameView.clearCache(true);
			gameView.clearHistory();
			webLayout.removeView(gameView);
			gameView.destroy();
		}
		
		// Called even when no WebView was ever created, for example if login never succeeded.
		BELSANO.getInstance().onDestory();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
