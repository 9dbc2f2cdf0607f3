// Stand-in for the QiYu SDK (UnreadCountChangeListener): told the unread message count.
package com.qiyukf.unicorn.api;

public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
