// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls.
package com.sys1yagi.mastodon4j.api.entity;

public class Attachment
{

    // Mastodon sends the id as a string, which Gson reads into the long.
    private long id;

    public long getId()
    {
        return id;
    }
}
