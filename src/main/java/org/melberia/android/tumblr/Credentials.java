package org.melberia.android.tumblr;

import e.a.a.a.a_2;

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

    public a_2 createOAuthConsumer()
    {
        // The app-wide pair comes from TumblrApi. This object's own pair is then passed to a(...).
        a_2 consumer = new a_2(TumblrApi.getConsumerKey(), TumblrApi.getConsumerSecret());
        consumer.a(consumerKey, consumerSecret);
        return consumer;
    }
}
