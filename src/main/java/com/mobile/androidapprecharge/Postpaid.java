/*
 * A BaseRecharge that passes the type "Postpaid" to its parent.
 */
package com.mobile.androidapprecharge;

public class Postpaid extends BaseRecharge {
    public Postpaid() {
        super("Postpaid");
    }
}
