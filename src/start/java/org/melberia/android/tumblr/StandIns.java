/*
 * Starts a local TumblrServer from the stubs/seed files and a DropboxServer on a given folder,
 * then replaces the static HTTP clients of TumblrApi and ShadowOkHttp3Requestor so that every
 * request reaches them. start must run before any network call and stop after the last one. The
 * server references are static, so one pair is tracked at a time.
 */
package org.melberia.android.tumblr;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.melberia.android.tview.service.ShadowOkHttp3Requestor;

import standin.DropboxServer;
import standin.TumblrServer;

/**
 * Starts the stand-in servers of stubs/ with the sample seed and points the app's network at
 * them, from outside the app's code: TumblrApi's client and Dropbox's default client get an
 * interceptor that sends every request to the stand-in on this machine. Photo addresses in the
 * stand-in's posts already name it.
 */
public class StandIns {
    public static TumblrServer tumblr;
    public static DropboxServer dropbox;

    public static void start(File dropboxFolder) throws Exception {
        // The seed path is relative, so the working directory must be the project root.
        File seed = new File("stubs/seed");
        tumblr = new TumblrServer(new File(seed, "seed.json"), new File(seed, "photos"));
        dropbox = new DropboxServer(dropboxFolder);
        TumblrApi.httpClient = clientFor(tumblr.getPort());
        ShadowOkHttp3Requestor.client = clientFor(dropbox.getPort());
    }

    public static void stop() {
        tumblr.stop();
        dropbox.stop();
    }

    private static OkHttpClient clientFor(final int port) {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
    }
}
