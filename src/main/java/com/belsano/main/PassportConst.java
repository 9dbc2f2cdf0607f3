/*
 * Holds the mutable base URL that passport request paths are appended to.
 */
package com.belsano.main;

/**
 * 通行证配置，SDK_HOST由配置文件覆盖
 */
class PassportConst {
    protected static String SDK_HOST = "https://passport.platform.example";
}
