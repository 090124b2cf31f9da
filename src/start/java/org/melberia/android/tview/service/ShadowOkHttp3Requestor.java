/*
 * Makes OkHttp3Requestor.defaultOkHttpClient return the static client field, which StandIns.start
 * sets to the client aimed at the local Dropbox server; until start runs, the field is null.
 */
package org.melberia.android.tview.service;

import com.dropbox.core.http.OkHttp3Requestor;

import okhttp3.OkHttpClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Hands the Dropbox SDK the client that StandIns points at the Dropbox stand-in, in place of
 * its default client, which trusts only Dropbox's own certificates.
 */
@Implements(OkHttp3Requestor.class)
public class ShadowOkHttp3Requestor {
    public static OkHttpClient client;

    @Implementation
    protected static OkHttpClient defaultOkHttpClient() {
        return client;
    }
}
