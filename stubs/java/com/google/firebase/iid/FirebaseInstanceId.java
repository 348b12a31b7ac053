// Stand-in for Firebase Instance ID, which needs Google's servers for a token:
// one random token per install (this process). Answers with a real gms Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Complete at once, unlike the real task.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
