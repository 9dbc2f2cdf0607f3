/*
 * Shows a share sheet pinned to the bottom of the screen and passes the chosen platform and
 * content to the WeChat, Weibo or QQ SDK. The setters fill the static map sShareConfigs with app
 * ids under the keys "weixin", "pyq", "qq", "qzone" and "weibo". share() shows a button only for
 * keys found there, so the setters must run first. The instance keeps the Activity passed to
 * share() and a cached thumbnail Bitmap that the platform methods read. A shareType of 0 shares
 * the local image at imgPath, and 1 shares targetUrl as a link. Each platform button reports 420
 * with its plat name, and cancel reports 421.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.belsano.manifest.R;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

public class NBShare {

	private static NBShare sInstance;
	/**
	 * This is set on the first share() call and replaced by each later call that passes an
	 * Activity, so dialogs and SDK calls use the Activity that asked to share.
	 */
	private Activity sContext;

	// 存储支持的分享方式
	private static Map<String, String> sShareConfigs = new HashMap<String, String>();

	/**
	 * Thumbnail from imgUrl. It is loaded only while null, so the first image fetched is reused by
	 * every later share until shareInit replaces it.
	 */
	private Bitmap bitmap;

	private static final String TAG = "NBShare";

	private NBShare() {
	}

	// 单例初始化
	protected static synchronized NBShare getInstance() {
		// Builds the instance on first use; the map of share ids is static and shared either way.
		if (sInstance == null) {
			synchronized (NBShare.class) {
				if (sInstance == null) {
					sInstance = new NBShare();
				}
			}
		}

		return sInstance;
	}

	private Bitmap getBitmap() {
		return bitmap;
	}

	private void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * 一次性设置多个
	 * 
	 * @param WX_ID
	 * @param WX_PYQ_ID
	 * @param QQ_ID
	 * @param QZONE_ID
	 * @param WB_ID
	 */
	protected void setNBShare(String WX_ID, String WX_PYQ_ID, String QQ_ID, String QZONE_ID, String WB_ID) {
		// Empty ids are skipped, so an id set earlier stays in place, while a non-empty id
		// replaces the old one. A null argument throws from isEmpty.
		if (!WX_ID.isEmpty()) {
			sShareConfigs.put("weixin", WX_ID);
		}
		if (!WX_PYQ_ID.isEmpty()) {
			sShareConfigs.put("pyq", WX_PYQ_ID);
		}
		if (!QQ_ID.isEmpty()) {
			sShareConfigs.put("qq", QQ_ID);
		}
		if (!QZONE_ID.isEmpty()) {
			sShareConfigs.put("qzone", QZONE_ID);
		}
		if (!WB_ID.isEmpty()) {
			sShareConfigs.put("weibo", WB_ID);
		}
	}

	/**
	 * 设置微信分享
	 * 
	 * @param APP_ID
	 */
	protected void setWeixinShare(String APP_ID) {
		// Same rule as setNBShare for a single platform: only a non-empty id is stored.
		if (!APP_ID.isEmpty()) {
			sShareConfigs.put("weixin", APP_ID);
		}
	}

	/**
	 * 设置朋友圈分享
	 * 
	 * @param APP_ID
	 */
	protected void setPyqShare(String APP_ID) {
		if (!APP_ID.isEmpty()) {
			sShareConfigs.put("pyq", APP_ID);
		}
	}

	/**
	 * 设置微博分享
	 * 
	 * @param APP_KEY
	 */
	protected void setWeiboShare(String APP_KEY) {
		if (!APP_KEY.isEmpty()) {
			sShareConfigs.put("weibo", APP_KEY);
		}
	}

	/**
	 * 分享QQ
	 * 
	 * @param APP_ID
	 */
	protected void setQQShare(String APP_ID) {
		if (!APP_ID.isEmpty()) {
			sShareConfigs.put("qq", APP_ID);
		}
	}

	/**
	 * 分享qzone
	 * 
	 * @param APP_ID
	 */
	protected void setQzoneShare(String APP_ID) {
		if (!APP_ID.isEmpty()) {
			sShareConfigs.put("qzone", APP_ID);
		}
	}

	/**
	 * Replaces the cached bitmap with whatever NBUtils.returnBitMap gives for imgUrl.
	 */
	protected void shareInit(String imgUrl) {
		setBitmap(NBUtils.returnBitMap(imgUrl));
	}

	/**
	 * 通用分享 type 0：分享图片，1分享链接(必须传递url)
	 */
	protected void share(final int shareType, final String imgPath, final String imgUrl, final String title,
			final String summary, final String targetUrl, final NBResult gameNBResult, final Context context) {

		// Without a callback, nothing is shown and no result is reported.
		if (gameNBResult == null) {
			return;
		} else {

			// The first call must pass an Activity, because the cast runs whenever nothing is
			// stored yet. After that, a non-Activity context keeps the stored Activity.
			if (sContext == null || context instanceof Activity) {
				sContext = (Activity) context;
			}

			// The thumbnail is fetched only for shares without a local image path, and only when
			// none is cached.
			if (imgPath.equals("") && getBitmap() == null) {
				shareInit(imgUrl);
			}

			final Dialog dialog = new Dialog(sContext, R.style.dialog_trans);
			View view = LayoutInflater.from(sContext).inflate(R.layout.share_dialog, null);
			// Map order does not affect the sheet. Each key reveals its own fixed layout and wires
			// that layout's first child, so buttons keep their layout order, and unknown keys are
			// ignored.
			for (Map.Entry<String, String> entry : sShareConfigs.entrySet()) {
				String share_plat = entry.getKey();
				if (share_plat.equals("weixin")) {
					LinearLayout l_weixin = view.findViewById(R.id.layout_weixin);
					l_weixin.setVisibility(View.VISIBLE);
					l_weixin.getChildAt(0).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareWeixinOrPyq(shareType, 0, imgPath, imgUrl, targetUrl, title, summary);
							dialog.dismiss();
							Map<String, String> result = new HashMap<String, String>();
							result.put("plat", "weixin");
							// 420 is reported right after the SDK call is made, so it means a
							// platform was picked, not that sharing finished.
							gameNBResult.onResult(420, result);
						}
					});
				} else if (share_plat.equals("pyq")) {
					LinearLayout l_pyq = view.findViewById(R.id.layout_pyq);
					l_pyq.setVisibility(View.VISIBLE);
					l_pyq.getChildAt(0).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareWeixinOrPyq(shareType, 1, imgPath, imgUrl, targetUrl, title, summary);
							dialog.dismiss();
							Map<String, String> result = new HashMap<String, String>();
							result.put("plat", "pyq");
							gameNBResult.onResult(420, result);
						}
					});
				} else if (share_plat.equals("weibo")) {
					LinearLayout l_weibo = view.findViewById(R.id.layout_weibo);
					l_weibo.setVisibility(View.VISIBLE);
					l_weibo.getChildAt(0).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							shareWeibo(shareType, imgPath, imgUrl, title, summary, targetUrl);

							dialog.dismiss();
							Map<String, String> result = new HashMap<String, String>();
							result.put("plat", "weibo");
							gameNBResult.onResult(420, result);

						}
					});
				} else if (share_plat.equals("qq")) {
					LinearLayout l_qq = view.findViewById(R.id.layout_qq);
					l_qq.setVisibility(View.VISIBLE);
					l_qq.getChildAt(0).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareQQ(shareType, imgPath, imgUrl, title, summary, targetUrl);
							dialog.dismiss();
							
							Map<String, String> result = new HashMap<String, String>();
							result.put("plat", "qq");
							gameNBResult.onResult(420, result);
						}
					});
				} else if (share_plat.equals("qzone")) {
					LinearLayout l_qzone = view.findViewById(R.id.layout_qzone);
					l_qzone.setVisibility(View.VISIBLE);
					l_qzone.getChildAt(0).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareQzone(shareType, imgPath, imgUrl, title, summary, targetUrl);
							dialog.dismiss();
							
							Map<String, String> result = new HashMap<String, String>();
							result.put("plat", "qzone");
							gameNBResult.onResult(420, result);
						}
					});
				}
			}
			view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Cancel reports 421 with the shared default result map.
					gameNBResult.onResult(421, NBResult.DEFAULT_RESULT);
				}
			});

			dialog.setContentView(view);
			dialog.show();
			// The window is stretched to full width, anchored to the bottom, and given zero decor
			// padding, so the sheet spans the screen edge to edge.
			Window dialogWindow = dialog.getWindow();
			dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
			lp.gravity = Gravity.BOTTOM;
			dialogWindow.setAttributes(lp);
		}

	}

	/**
	 * 微信或朋友圈分享
	 * 
	 * @param shareType
	 * @param type
	 *            0:微信，1:朋友圈
	 * @param imgPath
	 *            图片存储路径，分享图片时使用
	 * @param imgUrl
	 *            网络图片url，用于生成缩略图
	 * @param targetUrl
	 * @param title
	 * @param summary
	 */
	protected void shareWeixinOrPyq(final int shareType, final int type, final String imgPath, final String imgUrl,
			final String targetUrl, final String title, final String summary) {

		// The API object is built with the "weixin" id for both targets. Only registerApp switches
		// to the "pyq" id when type is 1.
		IWXAPI api = WXAPIFactory.createWXAPI(sContext, sShareConfigs.get("weixin"), false);

		if (type == 0) {
			api.registerApp(sShareConfigs.get("weixin"));
		} else {
			api.registerApp(sShareConfigs.get("pyq"));
		}
		if (shareType == 1) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = targetUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);

			// 如果为分享到朋友圈，标题设置summary
			msg.title = title;
			if (type != 0) {
				msg.title = summary;
			}

			msg.description = summary;

			// Same lazy fetch as in share(), so a direct call still gets a thumbnail when no local
			// path is given.
			if (imgPath.equals("") && getBitmap() == null) {
				shareInit(imgUrl);
			}

			if (getBitmap() != null) {
				// The cached bitmap is scaled to 60 by 60 pixels for the thumbnail. When nothing
				// is cached, the link goes out without one.
				Bitmap thumb = Bitmap.createScaledBitmap(getBitmap(), 60, 60, true);
				msg.setThumbImage(thumb);
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction string.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		} else {

			// 直接分享图片
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);

			// decodeFile returns null for a missing or unreadable file, and then nothing is sent
			// to WeChat.
			if (bmp != null) {

				WXImageObject imgObj = new WXImageObject(bmp);

				WXMediaMessage msg = new WXMediaMessage(null);
				msg.mediaObject = imgObj;

				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
				// The full bitmap is recycled once the 60 by 60 thumbnail has been made from it,
				// and the thumbnail is turned into bytes for thumbData.
				bmp.recycle();
				msg.thumbData = NBUtils.bmpToByteArray(thumbBmp, true);

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			}
		}

	}

	/**
	 * 调用新浪sdk分享
	 * 
	 * @param shareType
	 * @param imgPath
	 * @param imgUrl
	 * @param title
	 * @param summary
	 * @param targetUrl
	 */
	protected void shareWeibo(int shareType, String imgPath, String imgUrl, String title, String summary,
			String targetUrl) {
		// Without the Weibo client installed, a toast is the only outcome, and the dialog still
		// reports 420 afterwards.
		if (!WbSdk.isWbInstall(sContext)) {
			Toast.makeText(sContext, "分享失败，没有安装微博客户端", Toast.LENGTH_LONG).show();
		} else {
			// The SDK is installed on every share, with the "weibo" key, the default redirect page
			// and the listed scopes, before the handler is registered.
			WbSdk.install(
					sContext,
					new AuthInfo(
							sContext,
							sShareConfigs.get("weibo"),
							"https://api.weibo.com/oauth2/default.html",
							"email,direct_messages_read,direct_messages_write,"
									+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
									+ "follow_app_official_microblog,invitation_write"));
			WbShareHandler shareHandler = new WbShareHandler(sContext);
			shareHandler.registerApp();
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

			ImageObject imageObject = new ImageObject();
			// The local image is decoded even for link shares, where it goes unused. A null result
			// leaves the image object without a picture.
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
			imageObject.setImageObject(bitmap);
			
			TextObject textObject = new TextObject();
			textObject.text = summary;
			
			WebpageObject mediaObject = new WebpageObject();
		    mediaObject.identify = Utility.generateGUID();
		    mediaObject.title = title;
		    mediaObject.description = summary;
		    mediaObject.actionUrl = targetUrl;
		    // The link card's thumbnail is the cached bitmap, which is null if nothing was
		    // fetched.
		    mediaObject.setThumbImage(getBitmap());
		    
		    // Image shares send the picture plus the summary as text; link shares send only the
		    // webpage card.
		    if (shareType == 0) {
				weiboMessage.imageObject = imageObject;
				weiboMessage.textObject = textObject;
			} else {
				weiboMessage.mediaObject = mediaObject;
			}
		    
			shareHandler.shareMessage(weiboMessage, false);

		}
	}

	/**
	 * QQ分享 shareType: 0为图片 1位链接
	 * 
	 * @param shareType
	 * @param imgPath
	 * @param imgUrl
	 * @param title
	 * @param summary
	 * @param targetUrl
	 */
	protected void shareQQ(int shareType, String imgPath, String imgUrl, String title, String summary, String targetUrl) {

		// A Tencent instance is created on each share from the "qq" id.
		Tencent mTencent = Tencent.createInstance(sShareConfigs.get("qq"), sContext);

		Bundle params = new Bundle();
		// Traced: shareType 0 sends req_type 5 with imageLocalUrl. A link with an imgUrl sends
		// req_type 1, and a link without one sends req_type 6. Title and summary go only with
		// links, and each becomes a single space when empty.
		if (shareType == 0) {
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", imgPath);
		} else {

			if (title.equals("")) {
				title = " ";
			}
			if (summary.equals("")) {
				summary = " ";
			}

			params.putString("imageUrl", imgUrl);
			params.putString("title", title);
			params.putString("summary", summary);

			if (!targetUrl.equals("")) {
				params.putString("targetUrl", targetUrl);
			}

			if (!imgUrl.equals("")) {
				params.putInt("req_type", 1);
			} else {
				params.putInt("req_type", 6);
			}
		}
		// 隐藏空间分享入口
		params.putInt("cflag", 2);

		// All three callbacks are empty, so the outcome of the share is never passed back to the
		// game.
		mTencent.shareToQQ(sContext, params, new IUiListener() {

			@Override
			public void onError(UiError arg0) {
			}

			@Override
			public void onComplete(Object arg0) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * qzone分享 0为图片 1为链接
	 * 
	 * @param shareType
	 * @param imgPath
	 * @param imgUrl
	 * @param title
	 * @param summary
	 * @param targetUrl
	 */
	protected void shareQzone(int shareType, String imgPath, String imgUrl, String title, String summary,
			String targetUrl) {

		// This uses the "qzone" id, which is set whenever the Qzone button appears in the dialog.
		Tencent mTencent = Tencent.createInstance(sShareConfigs.get("qzone"), sContext);

		Bundle params = new Bundle();
		// Builds the same bundle as shareQQ; only the app id and the cflag value differ.
		if (shareType == 0) {
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", imgPath);
		} else {

			if (title.equals("")) {
				title = " ";
			}
			if (summary.equals("")) {
				summary = " ";
			}

			params.putString("imageUrl", imgUrl);
			params.putString("title", title);
			params.putString("summary", summary);

			if (!targetUrl.equals("")) {
				params.putString("targetUrl", targetUrl);
			}

			if (!imgUrl.equals("")) {
				params.putInt("req_type", 1);
			} else {
				params.putInt("req_type", 6);
			}
		}
		// 自动打开空间分享
		params.putInt("cflag", 1);

		// As in shareQQ, the listener ignores every outcome.
		mTencent.shareToQQ(sContext, params, new IUiListener() {

			@Override
			public void onError(UiError arg0) {
			}

			@Override
			public void onComplete(Object arg0) {
			}

			@Override
			public void onCancel() {
			}

		});

	}

}
