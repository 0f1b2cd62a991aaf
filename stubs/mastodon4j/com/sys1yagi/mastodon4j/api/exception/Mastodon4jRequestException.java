// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls.
package com.sys1yagi.mastodon4j.api.exception;

/**
 * A request that failed: an I/O error, or an answer of the instance that is not 2xx.
 */
public class Mastodon4jRequestException extends Exception
{

    public Mastodon4jRequestException(String message)
    {
        super(message);
    }
}
