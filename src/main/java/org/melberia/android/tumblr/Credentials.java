/*
 * Holds a user's OAuth token and token secret, and builds from them an OkHttp signpost consumer
 * used to sign API requests.
 */
package org.melberia.android.tumblr;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

public class Credentials
{
    private String token;
    private String tokenSecret;

    public Credentials(String token, String tokenSecret)
    {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /**
     * Stores empty strings rather than null for both values, so this form's getters return
     * non-null strings.
     */
    public Credentials()
    {
        this.token = "";
        this.tokenSecret = "";
    }

    public String getToken()
    {
        return token;
    }

    public String getTokenSecret()
    {
        return tokenSecret;
    }

    public OkHttpOAuthConsumer createOAuthConsumer()
    {
        // The app-wide pair comes from TumblrApi. This object's own pair is then passed to
        // setTokenWithSecret.
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(TumblrApi.getConsumerKey(), TumblrApi.getConsumerSecret());
        consumer.setTokenWithSecret(token, tokenSecret);
        return consumer;
    }
}
