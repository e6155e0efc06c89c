// Stand-in for the Facebook SDK: its version and the Graph data it answers from.
package com.facebook;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FacebookSdk {
    /** System property naming another Graph data file instead of the shipped graph.json. */
    public static final String GRAPH_FILE_PROPERTY = "fb.graph.file";

    private FacebookSdk() {
    }

    /**
     * Here the version is read from the Graph data file, unlike the real SDK, where it is a
     * built-in constant.
     */
    public static String getSdkVersion() {
        return graph().optString("sdk_version");
    }

    static JSONObject graph() {
        String file = System.getProperty(GRAPH_FILE_PROPERTY);
        try (InputStream in = file != null ? new FileInputStream(file)
                : FacebookSdk.class.getResourceAsStream("graph.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Graph data unreadable: " + e.getMessage(), e);
        }
    }
}
