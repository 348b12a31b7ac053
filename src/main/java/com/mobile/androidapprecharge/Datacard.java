/*
 * Binds BaseRecharge to "Data Card", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class Datacard extends BaseRecharge {
    public Datacard() {
        super("Data Card");
    }
}
