// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls.
package com.sys1yagi.mastodon4j.api.entity;

public class AppRegistration
{

    private String client_id;
    private String client_secret;

    public String getClientId()
    {
        return client_id;
    }

    public String getClientSecret()
    {
        return client_secret;
    }
}
