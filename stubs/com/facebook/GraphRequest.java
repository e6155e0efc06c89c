// Stand-in for the Facebook SDK: Graph requests answered from the Graph data file (see FacebookSdk).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(token, path, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on a worker thread and delivers the response on the main thread. */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        if (token == null || token.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String id = parts[0].equals("me") ? token.getUserId() : parts[0];
        JSONObject nodes = FacebookSdk.graph().optJSONObject("nodes");
        JSONObject node = nodes.optJSONObject(id);
        if (node == null || parts.length > 2 || (parts.length == 2 && !parts[1].equals("friends"))) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path: " + path));
        }
        try {
            // The token's permissions are never checked here; the real Graph API needs the
            // user_friends permission to list friends.
            if (parts.length == 2) {
                return new GraphResponse(friends(nodes, node), null);
            }
            String fields = parameters.getString("fields", "id,name");
            JSONObject answer = new JSONObject();
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("friends")) {
                    answer.put(field, friends(nodes, node));
                } else if (node.has(field)) {
                    answer.put(field, node.get(field));
                }
            }
            return new GraphResponse(answer, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }

    private static JSONObject friends(JSONObject nodes, JSONObject node) throws JSONException {
        JSONArray ids = node.optJSONArray("friends");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject friend = new JSONObject().put("id", ids.getString(i));
            JSONObject friendNode = nodes.optJSONObject(ids.getString(i));
            if (friendNode != null && friendNode.has("name")) {
                friend.put("name", friendNode.getString("name"));
            }
            data.put(friend);
        }
        // Every listed friend is counted here; the real friends edge lists only friends who use
        // the app, while total_count counts all of them.
        return new JSONObject().put("data", data)
                .put("summary", new JSONObject().put("total_count", data.length()));
    }
}
