// Stand-in for the QiYu SDK (YSFUserInfo): the current user.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
}
