/*
 * Binds BaseRecharge to "Electricity", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class Electricity extends BaseRecharge {
    public Electricity() {
        super("Electricity");
    }
}
