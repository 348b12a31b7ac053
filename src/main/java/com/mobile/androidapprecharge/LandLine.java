/*
 * Binds BaseRecharge to "Landline", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class LandLine extends BaseRecharge {
    public LandLine() {
        super("Landline");
    }
}
