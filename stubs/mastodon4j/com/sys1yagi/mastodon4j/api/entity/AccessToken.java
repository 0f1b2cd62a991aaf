// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls.
package com.sys1yagi.mastodon4j.api.entity;

public class AccessToken
{

    private String access_token;

    public String getAccessToken()
    {
        return access_token;
    }
}
