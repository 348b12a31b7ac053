/*
 * A BaseRecharge that passes the type "Prepaid" to its parent.
 */
package com.mobile.androidapprecharge;

public class Prepaid extends BaseRecharge {
    public Prepaid() {
        super("Prepaid");
    }
}
