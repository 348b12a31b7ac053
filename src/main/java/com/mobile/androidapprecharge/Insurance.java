/*
 * Binds BaseRecharge to "Insurance", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class Insurance extends BaseRecharge {
    public Insurance() {
        super("Insurance");
    }
}
