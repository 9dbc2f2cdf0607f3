// Stand-in for the MIIT id SDK (IIdentifierListener): receives the device ids.
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier idSupplier);
}
