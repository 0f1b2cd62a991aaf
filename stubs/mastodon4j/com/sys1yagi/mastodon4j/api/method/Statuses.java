// Stand-in for the Mastodon client library com.sys1yagi.mastodon4j, which no registry reachable here
// serves: only the members that this project calls, doing real HTTPS calls.
package com.sys1yagi.mastodon4j.api.method;

import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Status;

import java.util.List;

import okhttp3.FormBody;

public class Statuses
{

    private final MastodonClient client;

    public Statuses(MastodonClient client)
    {
        this.client = client;
    }

    /**
     * POST /api/v1/statuses. inReplyToId, mediaIds and spoilerText may be null.
     */
    public MastodonClient.MastodonRequest<Status> postStatus
            (
                    String status,
                    Long inReplyToId,
                    List<Long> mediaIds,
                    boolean sensitive,
                    String spoilerText,
                    Status.Visibility visibility
            )
    {
        FormBody.Builder form = new FormBody.Builder()
                .add("status", status)
                .add("sensitive", String.valueOf(sensitive))
                .add("visibility", visibility.name().toLowerCase());
        if (inReplyToId != null) form.add("in_reply_to_id", inReplyToId.toString());
        if (mediaIds != null) for (Long id : mediaIds) form.add("media_ids[]", id.toString());
        if (spoilerText != null) form.add("spoiler_text", spoilerText);
        return client.post("api/v1/statuses", form.build(), Status.class);
    }
}
