// Stand-in for the MIIT id SDK (JLibrary): early init, makes this install's ids.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
        MdidSdkHelper.ids(context);
    }
}
