/*
 * Stores a crash message as JSON in a file under the app's files directory and sends it with an
 * HTTP PUT to a statistics endpoint, deleting the file once the server answers 200 OK. init must
 * run first: it sets the file path and starts a background thread that rereads a file left from an
 * earlier run and resends it. setStatSettings supplies the clock offset and base URL, and
 * setStatMessageTemplate supplies the JSON object each message is merged into. With the URL empty
 * nothing is sent and the file stays for a later try; with the template empty the body is "{}".
 * All state is static, shared by callers and the restore thread.
 */
package games.wn.analytics;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CrashHelper {
    private static final String LOG_NAME = "crash.log";
    private static final String TAG = "tslots CrashHelper";

    /**
     * Text last read back from the crash file; cleanup resets it to empty.
     */
    private static String _pendingCrashJson = "";
    private static String _logPath = "";
    /**
     * Offset in seconds added to the device clock when stamping a message; it is stored as a float
     * although it is set from an int.
     */
    private static float _statDelta;
    private static String _statUserJSON = "";
    private static String _statUrl = "";

    public static void init(Context context) {
        // Until this runs _logPath is empty, so saving fails inside the catch and is only logged,
        // and the restore thread finds no file.
        _logPath = context.getFilesDir().getAbsolutePath() + "/" + LOG_NAME;
        // The restore runs on its own thread, so init returns before any file or network work is
        // done.
        restorePendingCrash();
    }

    /**
     * statDelta is in seconds and is later multiplied by 1000; for example, 3600 moves every
     * timestamp forward by 3,600,000 ms.
     */
    public static void setStatSettings(int statDelta, String statUrl){
        CrashHelper._statDelta = statDelta;
        CrashHelper._statUrl = statUrl;
    }

    public static void setStatMessageTemplate(String template) {
        CrashHelper._statUserJSON = template;
    }
    public static void saveAndTryToSendCrash(String message) {
        try {
            Log.d(TAG, "Saving crash message: " + message);
            String msgJSON = crashMessageToJsonString(message);
            Log.d(TAG, "Saving crash json: " + msgJSON);
            // The file is written before sending, so a failed send leaves it for the next init;
            // each save overwrites the file, so only the latest crash is kept.
            FileOutputStream outputStream = new FileOutputStream(_logPath);
            outputStream.write(msgJSON.getBytes());
            outputStream.close();
            // The send runs on the calling thread and can block for up to the connect timeout and
            // then the response wait.
            trySendCrash(msgJSON);
        }
        catch (Exception e) {
            Log.e(TAG,"Cant save crash message: " + e.getMessage());
        }
    }

    private static void trySendCrash(final String jsonMsg) {
        try {
            // "{}" from an empty template is not empty, so it still passes this check.
            if(!_statUrl.isEmpty() && !jsonMsg.isEmpty()) {
                Log.d(TAG, "Sending crash json: " + jsonMsg);
                // "ce" is appended directly, so the base URL must end with its own separator; for
                // example, ".../stat/" gives ".../stat/ce".
                URL url = new URL(_statUrl + "ce");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                // Only the connect step is limited to 2000 ms; no read timeout is set.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(jsonMsg);
                out.close();
                final int responseCode = urlConnection.getResponseCode();
                // Only a 200 deletes the file; any other code or an exception keeps it for the
                // next restore.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    cleanupPendingCrashJSON();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Cant send crash message: " + e.getMessage());
        }
    }

    private static String crashMessageToJsonString(String message) {
        try {
            if(!_statUserJSON.isEmpty()) {
                // For example, with a delta of 10 the stamp is the current epoch millis plus
                // 10000.
                String timestamp = String.valueOf(System.currentTimeMillis() + (long) _statDelta * 1000);
                // The template must be a JSON object ending in "}". That last character is cut and
                // msg (quoted and escaped) and ts are appended, so {"uid":1} becomes
                // {"uid":1,"msg":"...","ts":...}.
                return _statUserJSON.substring(0, _statUserJSON.length() - 1) + ",\"msg\":" + JSONObject.quote(message) + ",\"ts\":" + timestamp + "}";
            }
        }
        catch (Exception e) {
            Log.e(TAG,"Cant format json crash message: " + e.getMessage());
        }

        // Reached when no template is set, so the body then carries neither the message nor a
        // timestamp.
        return "{}";
    }

    private static void restorePendingCrash() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A missing file means there is no pending crash, and the
                        // FileNotFoundException below is ignored without logging.
                        FileInputStream inputStream = new FileInputStream(_logPath);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String inputString;
                        // readLine drops line breaks, so multi-line content is joined; JSON built
                        // by crashMessageToJsonString has its message escaped by quote and so has
                        // no raw line breaks.
                        while ((inputString = reader.readLine()) != null) {
                            sb.append(inputString);
                        }
                        inputStream.close();
                        _pendingCrashJson = sb.toString();
                        trySendCrash(_pendingCrashJson);
                    }
                    catch (FileNotFoundException e) { }
                    catch (Exception e) {
                        // Any other read failure deletes the file, so an unreadable file is not
                        // retried on every start.
                        cleanupPendingCrashJSON();
                        Log.e(TAG,"Cant read pending crash message: " + e.getMessage());
                    }
                }}).start();
        }
        catch (Exception e) {
            Log.e(TAG,"Cant run thread to read pending crash message: " + e.getMessage());
        }
    }

    /**
     * Public, so callers can drop a pending crash directly; the result of delete is ignored.
     */
    public static void cleanupPendingCrashJSON() {
        try {
            _pendingCrashJson = "";
            File logFile = new File(_logPath);
            logFile.delete();
        }
        catch (Exception e) {
            Log.e(TAG,"Cant clean saved crash message: " + e.getMessage());
        }
    }
}
