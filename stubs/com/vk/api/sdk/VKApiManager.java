// Stand-in for the VK SDK: answers API calls from the VK data file (vk_data.json beside this class) as {"response": ...} text.
package com.vk.api.sdk;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every answer comes from vk_data.json and counters held in memory; nothing reaches the VK API,
 * and uploads, photos and posts last only as long as this instance.
 */
public class VKApiManager {
    private static final String UPLOAD_URL = "upload://wall/";

    private final JSONObject data;
    private final VKApiConfig config;
    private final Map<String, String> uploads = new HashMap<>();
    private final Set<String> photos = new HashSet<>();
    private final Map<String, Integer> posts = new HashMap<>();
    private int uploaded;
    private int requests;

    VKApiManager() {
        try (InputStream in = VKApiManager.class.getResourceAsStream("vk_data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("VK data file unreadable", e);
        }
        config = new VKApiConfig(data.optString("version"));
    }

    public VKApiConfig getConfig() {
        return config;
    }

    public synchronized <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws VKApiException {
        VKAccessToken token = VK.currentToken();
        if (token == null) {
            // Errors here carry only a message, while the VK API also answers with a numeric error
            // code.
            throw new VKApiException("User authorization failed: no access_token passed");
        }
        if (token.isExpired()) {
            VK.tokenExpired();
            throw new VKApiException("User authorization failed: access_token has expired");
        }
        try {
            return parser.parse(new JSONObject().put("response", answer(call, token.getUserId())).toString());
        } catch (JSONException e) {
            throw new VKApiException(e.getMessage());
        }
    }

    /** Takes the file's bytes at an upload URL from photos.getWallUploadServer; answers {server, photo, hash}. */
    public synchronized <T> T upload(String uploadUrl, byte[] file, VKApiResponseParser<T> parser) throws VKApiException {
        // Only URLs handed out by photos.getWallUploadServer are taken, and the bytes stay in
        // memory, while the real upload goes over HTTP to a VK upload server.
        if (!uploadUrl.startsWith(UPLOAD_URL) || file.length == 0) {
            throw new VKApiException("Upload failed: " + uploadUrl);
        }
        String photo = "upload" + (++uploaded);
        String hash = Integer.toHexString(Arrays.hashCode(file));
        uploads.put(photo, uploadUrl.substring(UPLOAD_URL.length()) + ":" + hash);
        try {
            return parser.parse(new JSONObject().put("server", uploaded).put("photo", photo).put("hash", hash).toString());
        } catch (JSONException e) {
            throw new VKApiException(e.getMessage());
        }
    }

    private Object answer(VKMethodCall call, int me) throws JSONException, VKApiException {
        Map<String, String> args = call.args;
        switch (String.valueOf(call.method)) {
            case "users.get": {
                String ids = args.containsKey("user_ids") ? args.get("user_ids") : String.valueOf(me);
                JSONArray users = new JSONArray();
                for (String id : ids.split(",")) {
                    JSONObject user = user(id.trim(), args.get("fields"));
                    if (user != null) {
                        users.put(user);
                    }
                }
                return users;
            }
            case "apps.getFriendsList": {
                boolean withApp = "request".equals(args.get("type"));
                JSONArray app = data.getJSONArray("app_users");
                Set<String> appUsers = new HashSet<>();
                for (int i = 0; i < app.length(); i++) {
                    appUsers.add(app.getString(i));
                }
                JSONArray friends = data.getJSONObject("friends").optJSONArray(String.valueOf(me));
                List<String> found = new ArrayList<>();
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    String id = friends.getString(i);
                    if (appUsers.contains(id) == withApp) {
                        found.add(id);
                    }
                }
                int offset = Integer.parseInt(args.getOrDefault("offset", "0"));
                int count = Integer.parseInt(args.getOrDefault("count", String.valueOf(found.size())));
                boolean extended = "true".equals(args.get("extended")) || "1".equals(args.get("extended"));
                JSONArray items = new JSONArray();
                for (int i = offset; i < found.size() && i < offset + count; i++) {
                    items.put(extended ? user(found.get(i), args.get("fields")) : Integer.valueOf(found.get(i)));
                }
                return new JSONObject().put("count", found.size()).put("items", items);
            }
            case "apps.sendRequest":
                if (user(String.valueOf(args.get("user_id")), null) == null) {
                    throw new VKApiException("Invalid user id: " + args.get("user_id"));
                }
                return ++requests;
            case "photos.getWallUploadServer":
                return new JSONObject().put("upload_url", UPLOAD_URL + args.get("owner_id")).put("user_id", me);
            case "photos.saveWallPhoto": {
                String owner = args.get("owner_id");
                String upload = uploads.remove(String.valueOf(args.get("photo")));
                if (upload == null || !upload.equals(owner + ":" + args.get("hash"))) {
                    throw new VKApiException("Invalid photo upload: " + args.get("photo"));
                }
                int id = photos.size() + 1;
                photos.add("photo" + owner + "_" + id);
                return new JSONArray().put(new JSONObject().put("id", id).put("owner_id", Integer.parseInt(owner)));
            }
            case "wall.post": {
                String owner = args.get("owner_id");
                String attachments = args.getOrDefault("attachments", "");
                for (String attachment : attachments.split(",")) {
                    if (!attachment.isEmpty() && !photos.contains(attachment)) {
                        throw new VKApiException("Invalid attachment: " + attachment);
                    }
                }
                int postId = posts.getOrDefault(owner, 0) + 1;
                posts.put(owner, postId);
                return new JSONObject().put("post_id", postId);
            }
            default:
                // Any method not listed above fails here, though the VK API has many more.
                throw new VKApiException("Unknown method passed: " + call.method);
        }
    }

    /** The user from the data file with id, names and those of the asked fields it has; null if unknown. */
    private JSONObject user(String id, String fields) throws JSONException {
        JSONObject known = data.getJSONObject("users").optJSONObject(id);
        if (known == null) {
            return null;
        }
        JSONObject user = new JSONObject().put("id", Integer.parseInt(id))
                .put("first_name", known.get("first_name")).put("last_name", known.get("last_name"));
        for (String field : fields == null ? new String[0] : fields.split(",")) {
            if (known.has(field.trim())) {
                user.put(field.trim(), known.get(field.trim()));
            }
        }
        return user;
    }
}
