// Stand-in for Firebase's InstanceIdResult: the instance ID and messaging token of this app
// instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
