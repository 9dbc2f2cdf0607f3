/*
 * Shared callback: the integer code gives the outcome, and the map carries extra values.
 */
package com.belsano.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK与游戏之间的统一回调
 */
public interface NBResult {
    Map<String, String> DEFAULT_RESULT = new HashMap<String, String>();

    void onResult(int code, Map<String, String> params);
}
