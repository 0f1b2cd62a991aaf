// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls, doing real HTTPS calls.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.AccessToken;
import com.sys1yagi.mastodon4j.api.entity.AppRegistration;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * Registers an application and takes it through the OAuth authorization code grant.
 */
public class Apps
{

    private final MastodonClient client;

    public Apps(MastodonClient client)
    {
        this.client = client;
    }

    public MastodonClient.MastodonRequest<AppRegistration> createApp(String clientName, String redirectUris, String scope)
    {
        FormBody form = new FormBody.Builder()
                .add("client_name", clientName)
                .add("redirect_uris", redirectUris)
                .add("scopes", scope)
                .build();
        return client.post("api/v1/apps", form, AppRegistration.class);
    }

    /**
     * The page where the user authorizes the client and is shown the authorization code.
     */
    public String getOAuthUrl(String clientId, String scope, String redirectUri)
    {
        return HttpUrl.get("https://" + client.getInstanceName() + "/oauth/authorize").newBuilder()
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("scope", scope)
                .build()
                .toString();
    }

    public MastodonClient.MastodonRequest<AccessToken> getAccessToken(String clientId, String clientSecret, String redirectUri, String code)
    {
        FormBody form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("redirect_uri", redirectUri)
                .add("code", code)
                .build();
        return client.post("oauth/token", form, AccessToken.class);
    }
}
