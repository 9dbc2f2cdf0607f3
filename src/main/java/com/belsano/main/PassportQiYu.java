/*
 * Wraps the Unicorn customer-service SDK behind one lazily built instance. initKefu stores the
 * context, listener and switch. When the switch is on and the key is non-empty, it starts the SDK,
 * checks the launching intent for a service notification, and registers an unread-count listener
 * that forwards counts to the callback. Every other entry point checks isOpenKefu first and does
 * nothing when it is off, so initKefu has to run before them. QiYuOnClick opens the service window
 * with app name, version, game id and uid attached. Logout, user id and cache calls go straight to
 * the SDK, and any exception they raise is swallowed.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.belsano.helper.NBUtils;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

/**
 * 七鱼客服系统
 * */

public class PassportQiYu {
    
    private static PassportQiYu sInstance;
    /**
     * Static; replaced by each initKefu call and used by QiYuOnClick for the app name, version and
     * service window.
     */
    private static Context sContext;
    private onLister listener;
    /**
     * Stays false until initKefu runs. initKefu stores it even when the key is empty and SDK init
     * is skipped.
     */
    private boolean isOpenKefu=false;
    private PassportQiYu(){}
    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    protected static synchronized PassportQiYu getInstance() {
        if (sInstance == null) {
            synchronized (PassportQiYu.class) {
                if (sInstance == null) {
                    sInstance = new PassportQiYu();
                }
            }
        }
        return sInstance;
    }
    protected void initKefu(Context context,String qiyuKey,boolean add,boolean isOpenKefu,onLister listener){
    	sContext =(Activity) context;
    	this.listener = listener;
    	this.isOpenKefu = isOpenKefu;
    	// Init runs only when the switch is on and the key is non-null and non-empty. Otherwise no
    	// intent parsing or listener registration happens either.
    	if(isOpenKefu&&qiyuKey!=null&&!qiyuKey.equals("")){
    	Unicorn.init(sContext, qiyuKey, options(), new UnicornImageLoader() {
            @Override
            public Bitmap loadImageSync(String uri, int width, int height) {
                return null;
            }
             
            @Override
            public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
 
            }
        });
	    // The activity's own intent is parsed, so a start from a service notification opens the
	    // service window.
	    parseIntent(sContext,((Activity) sContext).getIntent());
	    // The add flag is passed to the SDK unchanged along with the listener, and counts reach
	    // the callback given to this initKefu call.
	    Unicorn.addUnreadCountChangeListener(new UnreadCountChangeListener() {
		         @Override
		         public void onUnreadCountChange(int count) {
		        	listener.qiYuCallback(count);
		         }
	    }, add);
    	}
    }
    
    private YSFOptions options() {
       YSFOptions options = new YSFOptions();
       options.statusBarNotificationConfig = new StatusBarNotificationConfig();
       return options;
    }
    
    protected void parseIntent(Context context,Intent intent) {
    	// Any exception, including a failed Activity cast, is caught and ignored.
    	try {
	        ((Activity) context).setIntent(intent);
	        // After the service window opens, the activity's intent is replaced with an empty one,
	        // so the same notification extra is not acted on again on a later read.
	        if (isOpenKefu&&((Activity) context).getIntent().hasExtra( "com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
	            consultService(context,null, null, null);
	            ((Activity) context).setIntent(new Intent());
	        }
    	}catch(Exception e) {}
    }
    
    private void consultService(Context context,String uri, String title, ProductDetail productDetail) {
    	if(isOpenKefu){
	        try{
		    	// parseIntent passes nulls for all three, so the window opens with no source page
		    	// or product card.
		    	ConsultSource source = new ConsultSource(uri, title,null);
		        source.productDetail = productDetail;
		        Unicorn.openServiceActivity(context, "返回", source);
	        }catch(Exception e) {}
        }
    }
    
    protected void QiYuOnClick(){
    	if(isOpenKefu){
    	// Title and uri end up empty, so only the product detail carries information.
    	ConsultSource source = new ConsultSource("" ,"","");
    	source.title = "";
        source.uri = "";
        ProductDetail.Builder productDetail = new ProductDetail.Builder();
        productDetail.setTitle(NBUtils.getAppName(sContext)+NBUtils.getVersion(sContext)); // product_title
        productDetail.setDesc("game_id:"+ConstNB.GAME_ID);                           // desc
        productDetail.setNote("uid:"+NB.getInstance().getPFUid());                  		// note
        source.productDetail = productDetail.build();
	    // The window opens only while the SDK reports the service as available; otherwise the
	    // click does nothing.
	    if(Unicorn.isServiceAvailable()){
	    	Unicorn.openServiceActivity(sContext, "返回", source);
	    }
	    }
    }
    
    protected void QiYuLogout(){
    	if(isOpenKefu){
	    	try{
	    		Unicorn.logout();
	    	}catch(Exception e) {}
	    }
    }
    
    protected void QiYuAddUser(String userId){
    	if(isOpenKefu){
	    	try{
	    		YSFUserInfo userInfo = new YSFUserInfo();
		        userInfo.userId = userId; 
		    	Unicorn.setUserInfo(userInfo);
	    	}catch(Exception e) {}
	    }
    }
    
    protected void QiYuClearCache(){
    	if(isOpenKefu){
	    	try {
	    		Unicorn.clearCache();
	    	}catch(Exception e) {}
    	}
    }
    
     /**
      * Receives unread message counts from the listener registered in initKefu.
      */
     interface onLister {  
         public void qiYuCallback(int count);  
    }
}
