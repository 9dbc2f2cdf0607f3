/*
 * Fetches MIIT device identifiers (OAID, AAID, VAID) through MdidSdkHelper and caches them in a
 * private SharedPreferences file, from which the getters read them back. attachBaseContext is
 * meant to run first from the Application's attachBaseContext, and MiitInit later. The getters
 * return empty strings until the SDK callback has stored values.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

/**
 * MIIT 设备标识(oaid/aaid/vaid)获取
 */
public class PassportMiit {

    /**
     * Set by attachBaseContext even when JLibrary.InitEntry then throws; MiitInit only logs a
     * warning when it is false and still proceeds.
     */
    private boolean isInit = false;

    /**
     * Lazy singleton; because the method itself is synchronized, the inner locked check repeats
     * the same guard.
     */
    protected static synchronized PassportMiit getInstance() {
        if (sInstance == null) {
            synchronized (PassportMiit.class) {
                if (sInstance == null) {
                    sInstance = new PassportMiit();
                }
            }
        }
        return sInstance;
    }

    private static PassportMiit sInstance;

    private PassportMiit() {
    }

    private static final String TAG = "BELSANO MiitUtil";

    /** 
     * @description: 初始化 在application中  attachBaseContext 函数中执行 
     **/
    protected void attachBaseContext(Context base) {
        try {
            isInit = true;
            JLibrary.InitEntry(base);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 
     * @description: 获取设备标识并缓存
     **/
    protected void MiitInit(final Context context,boolean isOpenMiit) {
       // When isOpenMiit is false nothing is fetched, and the getters keep returning empty strings
       // or values stored by an earlier run.
       if(isOpenMiit){
            if (!isInit){
                Log.d(TAG,"注意！！！请在Application中对应attachBaseContext函数中调用:PassportMiit.getInstance().attachBaseContext(base)");
            }
            Log.d(TAG,"调用了MiitInit。");
           try {
               final SharedPreferences.Editor editor = context.getSharedPreferences("BELSANO_MIIT", Context.MODE_PRIVATE).edit();
               // The listener writes through the editor created above. The commit inside it
               // persists the identifiers whenever the SDK reports back, and the commit after
               // InitSdk returns saves whatever the editor holds at that moment.
               MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
                   @Override
                   public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
                       // An unsupported device or a null supplier leaves the keys unset, so the
                       // getters keep returning "".
                       if (idSupplier!=null && isSupported){
                           editor.putString("oaid",idSupplier.getOAID());
                           editor.putString("aaid",idSupplier.getAAID());
                           editor.putString("vaid",idSupplier.getVAID());
                           Log.d(TAG,"MiitInit:  获取oaid相关,此机型支持获取。"+idSupplier.getOAID());
                       }else{
                           Log.d(TAG,"MiitInit："+"  idSupplier为空或isSupported = "+isSupported+",此机型可能不支持获取oaid相关参数。");
                       }
                       editor.commit();
                   }
               });
               editor.commit();
           }catch (Exception e){
               Log.d(TAG,"获取oaid相关参数时发生异常。");
           }
        }
    }

    /**
     * @description: 获取oaid
     **/
    protected String getOAID(Context context){
        // Returns "" when MiitInit never stored a value or reading the preferences throws; getAAID
        // and getVAID follow the same rule without logging.
        String oaid = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("BELSANO_MIIT", Context.MODE_PRIVATE);
            oaid = pref.getString("oaid","");
        } catch (Exception e) {
            Log.d(TAG,"获取oaid时发生异常。");
        }
        return oaid;
    }
    protected String getAAID(Context context){
        String aaid = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("BELSANO_MIIT", Context.MODE_PRIVATE);
            aaid = pref.getString("aaid","");
        } catch (Exception e) {
        }
        return aaid;
    }
    protected String getVAID(Context context){
        String vaid = "";
        try {
            SharedPreferences pref = context.getSharedPreferences("BELSANO_MIIT", Context.MODE_PRIVATE);
            vaid = pref.getString("vaid","");
        } catch (Exception e) {
        }
        return vaid;
    }
}
