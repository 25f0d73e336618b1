/*
 * Overrides only setDestinationInExternalPublicDir: the folder named by dirType is created under
 * the external storage root, and the destination is set from that folder by the inherited
 * setDestinationFromBase.
 */
package com.bridaria;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Robolectric's download request as the platform treats this app, which targets SDK 23 and so keeps
 * legacy external storage: a public folder of the app's own is made, not refused as a non-standard
 * directory. Applied to every test through robolectric.properties.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File base = new File(Environment.getExternalStorageDirectory(), dirType);
        // mkdirs does no harm when the folder already exists.
        base.mkdirs();
        setDestinationFromBase(base, subPath);
        // Returning the real request keeps the builder's call chain working.
        return request;
    }
}
