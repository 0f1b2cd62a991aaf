// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls, doing real HTTPS calls.
package com.sys1yagi.mastodon4j;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to one instance, https://HOME/, with the access token, when there is one, as a Bearer
 * header.
 */
public class MastodonClient
{

    private final String instanceName;
    private final OkHttpClient client;
    private final Gson gson;
    private final String accessToken;

    private MastodonClient(Builder builder)
    {
        instanceName = builder.instanceName;
        client = builder.okHttpClientBuilder.build();
        gson = builder.gson;
        accessToken = builder.accessToken;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    /**
     * POSTs the body to https://HOME/PATH when executed. The JSON answer becomes a T; an I/O error,
     * an answer that is not 2xx or one that is not JSON throws Mastodon4jRequestException.
     */
    public <T> MastodonRequest<T> post(String path, RequestBody body, Class<T> type)
    {
        return () ->
        {
            Request.Builder request = new Request.Builder()
                    .url("https://" + instanceName + "/" + path)
                    .post(body);
            if (accessToken != null) request.header("Authorization", "Bearer " + accessToken);
            try (Response response = client.newCall(request.build()).execute())
            {
                String json = response.body().string();
                if (!response.isSuccessful()) throw new Mastodon4jRequestException(response.code() + " " + json);
                return gson.fromJson(json, type);
            }
            catch (IOException | JsonParseException e)
            {
                throw new Mastodon4jRequestException(e.toString());
            }
        };
    }

    public interface MastodonRequest<T>
    {
        T execute() throws Mastodon4jRequestException;
    }

    public static class Builder
    {
        private final String instanceName;
        private final OkHttpClient.Builder okHttpClientBuilder;
        private final Gson gson;
        private String accessToken;

        public Builder(String instanceName, OkHttpClient.Builder okHttpClientBuilder, Gson gson)
        {
            this.instanceName = instanceName;
            this.okHttpClientBuilder = okHttpClientBuilder;
            this.gson = gson;
        }

        public Builder accessToken(String accessToken)
        {
            this.accessToken = accessToken;
            return this;
        }

        public MastodonClient build()
        {
            return new MastodonClient(this);
        }
    }
}
