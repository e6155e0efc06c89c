/*
 * Runs as a VK SDK ApiCommand and makes blocking calls through the manager. For each photo in turn
 * it reads the file, gets an upload URL from photos.getWallUploadServer, uploads the bytes, then
 * stores the upload with photos.saveWallPhoto. The saved photos build a comma-separated
 * attachments string that wall.post sends with the message.
 */
package com.garbevel.vk.models;

import android.net.Uri;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Posts a message on the wall of ownerId: each photo is uploaded to that wall first and attached
 * to the post. The result is the new post's id. A photo file that cannot be read fails the command.
 */
public class VKWallPostCommand extends ApiCommand<Integer> {
    private final String message;
    private final List<Uri> photos;
    /**
     * ownerId is sent unchanged to all three methods, so the uploads and the post target the same
     * wall.
     */
    private final int ownerId;
    private final boolean friendsOnly;
    private final boolean fromGroup;

    public VKWallPostCommand(String message, List<Uri> photos, int ownerId, boolean friendsOnly, boolean fromGroup) {
        this.message = message;
        this.photos = photos;
        this.ownerId = ownerId;
        this.friendsOnly = friendsOnly;
        this.fromGroup = fromGroup;
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        // Every request in the command carries this one API version, taken from the manager's
        // config.
        String version = manager.getConfig().getVersion();
        StringBuilder attachments = new StringBuilder();
        for (Uri photo : photos) {
            // The whole file is read before any network call for that photo; an unreadable path
            // throws IOException and ends the command before wall.post, although earlier photos
            // may already be uploaded.
            byte[] bytes = Files.readAllBytes(new File(photo.getPath()).toPath());
            JSONObject server = manager.execute(new VKMethodCall.Builder()
                    .method("photos.getWallUploadServer")
                    .args("owner_id", ownerId)
                    .version(version)
                    .build(), new JsonParser()).optJSONObject("response");
            JSONObject upload = manager.upload(server.optString("upload_url"), bytes, new JsonParser());
            JSONObject saved = manager.execute(new VKMethodCall.Builder()
                    .method("photos.saveWallPhoto")
                    .args("owner_id", ownerId)
                    .args("server", upload.optInt("server"))
                    .args("photo", upload.optString("photo"))
                    .args("hash", upload.optString("hash"))
                    .version(version)
                    .build(), new JsonParser()).optJSONArray("response").optJSONObject(0);
            // A comma goes only between entries: two photos give e.g. "photo5_10,photo5_11", and
            // no photos leave attachments empty.
            if (attachments.length() > 0)
                attachments.append(',');
            attachments.append("photo").append(saved.optInt("owner_id")).append('_').append(saved.optInt("id"));
        }
        // friends_only and from_group are sent as 1 or 0; the result is read from post_id, and
        // optInt yields 0 when that key is missing.
        JSONObject post = manager.execute(new VKMethodCall.Builder()
                .method("wall.post")
                .args("owner_id", ownerId)
                .args("message", message)
                .args("attachments", attachments.toString())
                .args("friends_only", friendsOnly ? 1 : 0)
                .args("from_group", fromGroup ? 1 : 0)
                .version(version)
                .build(), new JsonParser()).optJSONObject("response");
        return post.optInt("post_id");
    }

    /**
     * Turns each raw response into a JSONObject and reports malformed JSON as a VKApiException, so
     * it fails the command like any other API error.
     */
    private static class JsonParser implements VKApiResponseParser<JSONObject> {
        @Override
        public JSONObject parse(String response) throws VKApiException {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                throw new VKApiException(e.getMessage());
            }
        }
    }
}
