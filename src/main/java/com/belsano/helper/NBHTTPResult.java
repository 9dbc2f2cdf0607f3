/*
 * Two-way callback that receives a parsed JSON reply or a failure.
 */
package com.belsano.helper;

import org.json.JSONObject;

/**
 * 网络请求回调，运行在主线程
 */
public interface NBHTTPResult {
    void onSuccess(JSONObject result);

    void onFailed(JSONObject result);
}
