package com.bridaria.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Any value returned by getToken() is discarded, and nothing is stored.
     */
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getToken();
    }
}
