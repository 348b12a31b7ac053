/*
 * Binds BaseRecharge to the "DTH" type, used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class DTH extends BaseRecharge {
    public DTH() {
        super("DTH");
    }
}
