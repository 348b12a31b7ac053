/*
 * Binds BaseRecharge to "Book A Cylinder", used as the title and the rechargeType value.
 */
package com.mobile.androidapprecharge;

public class Gas extends BaseRecharge {
    public Gas() {
        super("Book A Cylinder");
    }
}
