/*
 * Loads SDK settings at startup into the static fields of ConstNB, ConstSDK and PassportConst. It
 * reads them from a properties file bundled under META-INF when one exists, and from the
 * application's manifest meta-data otherwise. Callers get the shared object from getInstance and
 * call init, which runs the META-INF reader before the manifest reader. Both readers log and
 * swallow any exception. Values assigned before the failing step keep their new values, and the
 * rest keep what they held before.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class BELSANOApplicationMethods {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static BELSANOApplicationMethods sInstance;

	// 是否输出log
	public static boolean IS_OPEN_NBLOG = false;

	private final static String TAG = "NBApplicationInit";

	private BELSANOApplicationMethods() {
	}

	/**
	 * Synchronized, so concurrent first calls still build only one instance.
	 */
	protected static synchronized BELSANOApplicationMethods getInstance() {
		if (sInstance == null) {
			synchronized (BELSANOApplicationMethods.class) {
				if (sInstance == null) {
					sInstance = new BELSANOApplicationMethods();
				}
			}
		}
		return sInstance;
	}

	protected void init(Context context) {

		// The order matters. getMetaInfParams sets ConstNB.IS_USE_INF_BELSANO, and getManifestParams
		// reads nothing when that flag is true.
		getMetaInfParams(context);
		getManifestParams(context);
	}

	// 如果获取到META-INF参数，则不会读取Manifest中的参数
	private void getMetaInfParams(Context context) {

		Log.d(TAG, "调用redBelsanoParam相关");

		String path1 = "/META-INF/belsano.properties";
		String path2 = "/META-INF/belsano.ini";

		URL url1 = getClass().getResource(path1);
		URL url2 = getClass().getResource(path2);

		if (url1 != null || url2 != null) { // 有任何一个不为null

			// The flag is set as soon as either resource is found, before any parsing. A file that
			// fails to parse therefore still stops getManifestParams from reading anything.
			ConstNB.IS_USE_INF_BELSANO = true;

			try {
				Properties mProperties = new Properties();

				String path;

				// When both files exist, belsano.properties is used and belsano.ini is ignored.
				if (url1 != null) {
					path = path1;
				} else {
					path = path2;
				}

				// Try-with-resources closes the stream even when load throws.
				try (InputStream in = context.getClass().getResourceAsStream(path)) {
					mProperties.load(in);
				}

				// Every key read below must be present. getProperty returns null for a missing
				// key, and the method call on that null throws, which jumps to the catch and skips
				// all later assignments. NB_DEBUG can only switch DEBUG on; any value other than
				// "1" leaves it as it was.
				if (mProperties.getProperty("NB_DEBUG").equals("1")) {
					ConstNB.DEBUG = true;
				}

				ConstNB.GAME_ID = mProperties.getProperty("NB_GAME_ID").trim();

				ConstNB.GAME_KEY = mProperties.getProperty("NB_GAME_KEY").trim();

				String TOUTIAO_APPNAME = mProperties.getProperty("BELSANO_EXTRA_TOUTIAO_APPNAME");

				String API_HOST = mProperties.getProperty("API_HOST");
				String EVENT_HOST = mProperties.getProperty("EVENT_HOST");
				String SDK_HOST = mProperties.getProperty("SDK_HOST");

				String LFF_KEFU_URL = mProperties.getProperty("LFF_KEFU_URL");
				String NB_KEFU_QQ = mProperties.getProperty("NB_KEFU_QQ");

				// An empty or non-numeric appid throws NumberFormatException here, before any of
				// the overrides below are applied. A value of 0 parses but is treated as unset.
				int TOUTIAO_APPID = Integer.parseInt(mProperties.getProperty("BELSANO_EXTRA_TOUTIAO_APPID"));

				// 以下参数如果META-INF对应的参数有值，则覆盖默认值
				if (!NB_KEFU_QQ.equals("")) {
					// The QQ value is stored as an int, so it must parse as a decimal number. An
					// overflowing value throws and ends the read.
					ConstSDK.NB_KEFU_QQ = Integer.parseInt(NB_KEFU_QQ);
				}

				if (!LFF_KEFU_URL.equals("")) {
					ConstSDK.LFF_KEFU_URL = LFF_KEFU_URL;
				}

				if (!API_HOST.equals("")) {
					ConstNB.API_HOST = API_HOST;
				}

				if (!EVENT_HOST.equals("")) {
					ConstNB.EVENT_HOST = EVENT_HOST;
				}

				if (!SDK_HOST.equals("")) {
					PassportConst.SDK_HOST = SDK_HOST;
				}

				if (TOUTIAO_APPID != 0) {
					ConstSDK.TOUTIAO_APPID = TOUTIAO_APPID;
				}

				if (!TOUTIAO_APPNAME.equals("")) {
					ConstSDK.TOUTIAO_APPNAME = TOUTIAO_APPNAME;
				}

				// These flags only switch on: "1" (after trimming) sets them, and any other value
				// leaves the previous setting.
				if (mProperties.getProperty("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK").trim().equals("1")) {
					ConstSDK.IS_OPEN_PERMISSION_TO_ASK = true;
				}

				if (mProperties.getProperty("BELSANO_OPEN_POP").trim().equals("1")) {
					ConstNB.OPEN_POP = true;
				}

				if (mProperties.getProperty("BELSANO_SPLASH_SCREEN").trim().equals("1")) {
					ConstSDK.SPLASH_SCREEN = true;
				}

				if (mProperties.getProperty("IS_SWITCH_LFF").trim().equals("1")) {
					ConstSDK.IS_SWITCH_LFF = true;
				}

				if (mProperties.getProperty("NB_LANDSCAPE_GAME").trim().equals("1")) {
					ConstNB.LANDSCAPE_GAME = true;
				}

				if (mProperties.getProperty("IS_OPEN_NBLOG").trim().equals("1")) {
					IS_OPEN_NBLOG = true;
				}

				// Unlike the flags above, NB_SAVE_IMAGE is assigned in both branches, so any value
				// other than "1" turns it off.
				if (mProperties.getProperty("NB_SAVE_IMAGE").trim().equals("1")) {
					ConstSDK.NB_SAVE_IMAGE = true;
				} else {
					ConstSDK.NB_SAVE_IMAGE = false;
				}

				// The game key is masked in the log; the other loaded values are printed as they
				// stand.
				Log.d(TAG, "\n NB_DEBUG:" + ConstNB.DEBUG + "\n NB_GAME_ID:" + ConstNB.GAME_ID + "\n NB_GAME_KEY:******"
						+ "\n NB_LANDSCAPE_GAME:" + ConstNB.LANDSCAPE_GAME + "\n BELSANO_SPLASH_SCREEN:"
						+ ConstSDK.SPLASH_SCREEN + "\n BELSANO_OPEN_POP:" + ConstNB.OPEN_POP
						+ "\n BELSANO_EXTRA_TOUTIAO_APPID:" + ConstSDK.TOUTIAO_APPID + "\n BELSANO_EXTRA_TOUTIAO_APPNAME:"
						+ ConstSDK.TOUTIAO_APPNAME + "\n BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK:"
						+ ConstSDK.IS_OPEN_PERMISSION_TO_ASK + "\n API_HOST:" + ConstNB.API_HOST + "\n EVENT_HOST:"
						+ ConstNB.EVENT_HOST + "\n SDK_HOST:" + PassportConst.SDK_HOST + "\n IS_SWITCH_LFF:"
						+ ConstSDK.IS_SWITCH_LFF + "\n IS_OPEN_NBLOG:" + IS_OPEN_NBLOG + "\n NB_SAVE_IMAGE:"
						+ ConstSDK.NB_SAVE_IMAGE + "\n NB_KEFU_QQ:" + ConstSDK.NB_KEFU_QQ);
			} catch (Exception e) {
				Log.d(TAG, "获取redBelsanoParams时，发生了错误");
			}
		}
	}

	// 当未获取到META-INF的参数时，则调用Manifest中的参数
	private void getManifestParams(Context context) {

		Log.d(TAG, "调用了getManifestParams");
		try {

			// Skipped when the META-INF resource was found, even if reading it failed part way.
			if (!ConstNB.IS_USE_INF_BELSANO) {

				// GET_META_DATA is needed for metaData to be filled in.
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);

				// A missing key keeps the current value. A manifest without meta-data leaves
				// metaData null, and the exception is only logged.
				ConstSDK.TOUTIAO_APPID = appInfo.metaData.getInt("BELSANO_EXTRA_TOUTIAO_APPID", ConstSDK.TOUTIAO_APPID);
				ConstSDK.TOUTIAO_APPNAME = appInfo.metaData.getString("BELSANO_EXTRA_TOUTIAO_APPNAME", ConstSDK.TOUTIAO_APPNAME);
				ConstSDK.LFF_KEFU_URL = appInfo.metaData.getString("LFF_KEFU_URL", ConstSDK.LFF_KEFU_URL);
				ConstSDK.IS_SWITCH_LFF = appInfo.metaData.getBoolean("IS_SWITCH_LFF", ConstSDK.IS_SWITCH_LFF);

				IS_OPEN_NBLOG = appInfo.metaData.getBoolean("IS_OPEN_NBLOG", IS_OPEN_NBLOG);
				ConstSDK.IS_OPEN_PERMISSION_TO_ASK = appInfo.metaData
						.getBoolean("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK", ConstSDK.IS_OPEN_PERMISSION_TO_ASK);
				ConstSDK.NB_KEFU_QQ = appInfo.metaData.getInt("NB_KEFU_QQ", ConstSDK.NB_KEFU_QQ);

				ConstSDK.NB_SAVE_IMAGE = appInfo.metaData.getBoolean("NB_SAVE_IMAGE", ConstSDK.NB_SAVE_IMAGE);

			}
		} catch (Exception e) {
			Log.d(TAG, "调用getManifestParams时发生异常");
		}
	}
}
