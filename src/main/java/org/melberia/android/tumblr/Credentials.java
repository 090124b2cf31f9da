package org.melberia.android.tumblr;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;

public class Credentials
{
    private String consumerKey;
    private String consumerSecret;

    public Credentials(String consumerKey, String consumerSecret)
    {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Stores empty strings rather than null.
     */
    public Credentials()
    {
        this.consumerKey = "";
        this.consumerSecret = "";
    }

    public String getConsumerKey()
    {
        return consumerKey;
    }

    public String getConsumerSecret()
    {
        return consumerSecret;
    }

    public OkHttpOAuthConsumer createOAuthConsumer()
    {
        // The app-wide pair comes from TumblrApi. This object's own pair is then passed to
        // setTokenWithSecret.
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(TumblrApi.getConsumerKey(), TumblrApi.getConsumerSecret());
        consumer.setTokenWithSecret(consumerKey, consumerSecret);
        return consumer;
    }
}
