/*
 * Binds BaseRecharge to "DTH Connection", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class DTHConnection extends BaseRecharge {
    public DTHConnection() {
        super("DTH Connection");
    }
}
