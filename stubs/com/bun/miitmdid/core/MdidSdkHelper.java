// Stand-in for the MIIT id SDK (MdidSdkHelper): makes oaid/aaid/vaid once per install, keeps them in
// its own SharedPreferences and answers the listener synchronously.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(true, ids(context));
        return 0;
    }

    /** 首次调用时生成三个 id 并保存，之后读出同样的值 */
    static synchronized IdSupplier ids(Context context) {
        SharedPreferences sp = context.getSharedPreferences("miit_mdid_device", Context.MODE_PRIVATE);
        final String[] v = new String[3];
        for (int i = 0; i < 3; i++) {
            String k = "id" + i;
            v[i] = sp.getString(k, null);
            if (v[i] == null) {
                v[i] = UUID.randomUUID().toString();
                sp.edit().putString(k, v[i]).commit();
            }
        }
        return new IdSupplier() {
            public String getOAID() { return v[0]; }
            public String getAAID() { return v[1]; }
            public String getVAID() { return v[2]; }
        };
    }
}
