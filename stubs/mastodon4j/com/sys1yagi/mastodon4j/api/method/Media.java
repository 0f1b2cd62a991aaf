// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls, doing real HTTPS calls.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Attachment;

import okhttp3.MultipartBody;

public class Media
{

    private final MastodonClient client;

    public Media(MastodonClient client)
    {
        this.client = client;
    }

    /**
     * POST /api/v1/media, the file as the one part of a multipart form.
     */
    public MastodonClient.MastodonRequest<Attachment> postMedia(MultipartBody.Part file)
    {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(file)
                .build();
        return client.post("api/v1/media", body, Attachment.class);
    }
}
