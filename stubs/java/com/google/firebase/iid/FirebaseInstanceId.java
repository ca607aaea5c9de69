// Stand-in for Firebase's FirebaseInstanceId: gives this process a random instance ID and
// messaging token, made on first use and kept until deleteInstanceId, after which the next call
// makes new ones (that is how a token is rotated).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private InstanceIdResult current;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(current());
    }

    public String getToken() {
        return current().getToken();
    }

    public synchronized void deleteInstanceId() throws IOException {
        current = null;
    }

    private synchronized InstanceIdResult current() {
        if (current == null) {
            final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            final String token = id + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
            current = new InstanceIdResult() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getToken() {
                    return token;
                }
            };
        }
        return current;
    }
}
