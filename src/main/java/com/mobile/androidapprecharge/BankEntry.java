/*
 * Groups one bank's id, name and code as public, mutable fields filled by the constructor.
 */
package com.mobile.androidapprecharge;

public class BankEntry {

    public String id;
    public String name;
    public String code;

    public BankEntry(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }
}
