// Stand-in for the MIIT id SDK (IdSupplier): the three device ids.
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();

    String getAAID();

    String getVAID();
}
