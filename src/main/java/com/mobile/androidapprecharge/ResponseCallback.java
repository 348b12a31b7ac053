/*
 * Two outcomes: onResponse gets the response as text, while onError carries no detail.
 */
package com.mobile.androidapprecharge;

public interface ResponseCallback {

    void onResponse(String responseData);

    void onError();
}
