// Stand-in for the QiYu SDK (StatusBarNotificationConfig): notification settings, defaults only.
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
}
