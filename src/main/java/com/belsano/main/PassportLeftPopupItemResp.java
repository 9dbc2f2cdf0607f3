/*
 * Holds one side-menu entry's name and icon strings, plus a red-point flag that starts false and
 * can be toggled later.
 */
package com.belsano.main;

/**
 * 侧边菜单的一项
 */
public class PassportLeftPopupItemResp {
    private String name;
    private String icon;
    private boolean showRedPoint;

    public PassportLeftPopupItemResp(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isShowRedPoint() {
        return showRedPoint;
    }

    public void setShowRedPoint(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
    }
}
