package com.mobile.androidapprecharge;

import android.content.Context;

public class ServerConfig {

    // The backend's base URL, as StartActivity stored it from Firestore
    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences("MyPrefsUrl", Context.MODE_PRIVATE).getString("Url", "");
    }
}
