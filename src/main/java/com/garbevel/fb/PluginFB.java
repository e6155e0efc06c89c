/*
 * Connects an Android activity to the Facebook SDK for login, Graph requests and sharing, and
 * hands results to native code through the static native methods at the end. init must run first:
 * it stores the activity and creates the CallbackManager that login and share dialogs report into.
 * The host activity must forward its results through onActivityResult so those callbacks fire.
 * Request methods check the current access token, then start an asynchronous Graph request or a
 * background thread. The answer goes through an onX method, which turns the JSON into a string and
 * calls the matching onXNative.
 */
package com.garbevel.fb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class PluginFB {
	/**
	 * Shared by every method that needs a context. It is set by init and used for login, toasts
	 * and share dialogs, and stays null until init runs.
	 */
	static Activity _appActivity = null;
	/**
	 * Receives activity results from onActivityResult and dispatches them to the login callback
	 * and to share dialog callbacks registered against it.
	 */
	static CallbackManager _callbackManager = null;

	static final String	TAG = "tslots PluginFB";

	/**
	 * Registers one login callback with the LoginManager singleton, and each of its three branches
	 * ends in onLogin. Native code therefore hears about success, cancel and error through the
	 * same onLoginNative call. Calling init again reassigns both stored fields.
	 */
	public static void init(Activity activityContext){
		_appActivity = activityContext;
		_callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(_callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("Success", "Login");

						// An empty message with a non-null token makes onLogin report success with
						// the user id.
						onLogin(loginResult.getAccessToken(), "");
					}

					@Override
					public void onCancel() {
						Toast.makeText(_appActivity, "Login Cancel", Toast.LENGTH_LONG).show();
						// A null token reports failure, and a cancel carries an empty message.
						onLogin(null, "");
					}

					@Override
					public void onError(FacebookException exception) {
						Toast.makeText(_appActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
						// The exception message goes both to the toast and to native code as the
						// error text.
						onLogin(null, exception.getMessage());
					}
				});
	}

	/**
	 * Asks for the two fixed read permissions. The outcome arrives later through the callback
	 * registered in init, not through this method.
	 */
	public static void login (){
		Log.d(TAG, "login");
		// The login call runs on a new thread, so this method returns at once and any exception is
		// only logged.
		final Thread t = new Thread(new Runnable(){
			public void run(){
				try{

					LoginManager.getInstance().logInWithReadPermissions(_appActivity, Arrays.asList("public_profile", "user_friends"));

				} catch (Exception e){
					Log.e(TAG, "error: "+e.getMessage());
				}
			}

		});
		t.start();
	}

	/**
	 * Must be called from the host activity's onActivityResult. It returns true only when the
	 * callback manager handled the request code, so the caller can deal with other codes itself.
	 * It needs init to have run, because the callback manager is null before that.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (_callbackManager.onActivityResult(requestCode, resultCode, data)) {
			return true;
		}

		return false;
	}

	/**
	 * Takes a comma-separated permission list, so "email,user_friends" becomes ["email",
	 * "user_friends"]. Entries are split on commas only, with no trimming of spaces.
	 */
	public static void login (final String permissions){
		Log.d(TAG, "login with permissions: "+ permissions);
		final Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					LoginManager.getInstance().logInWithReadPermissions(_appActivity, Arrays.asList(permissions.split(",")));
				} catch (Exception e){
					Log.e(TAG, "error: "+e.getMessage());
				}
			}

		});

		t.start();
	}

	/**
	 * Only clears the SDK's login state; no native callback is sent.
	 */
	public static void logout (){
		Log.d(TAG, "logout");
		LoginManager.getInstance().logOut();
	}
	/**
	 * A token counts only when present and not expired. A NullPointerException during the check is
	 * logged and treated as logged out.
	 */
	public static boolean isLoggedIn (){
		try{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			boolean loggedIn = accessToken != null && !accessToken.isExpired();
			Log.d(TAG, "isLoggedIn "+loggedIn);
			return loggedIn;
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "isLoggedIn error: "+e.getMessage());
			return false;
		}
	}
	/**
	 * Asks the Graph /me node for its friends field. When the user is not logged in, nothing is
	 * sent and native code gets no reply.
	 */
	public static void fetchFriends (){
		Log.d(TAG, "fetchFriends");
		if (isLoggedIn ()){
			GraphRequest request = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
								JSONObject object,
								GraphResponse response) {
							// If object is null, onFetchFriends sends "{}" instead.
							PluginFB.onFetchFriends(object);
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "friends");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}
	/**
	 * Sends the same request as fetchFriends and answers through onFetchInviteableFriendsNative.
	 */
	public static void fetchInviteableFriends (){
		Log.d(TAG, "fetchInviteableFriends");
		if (isLoggedIn ()){
			GraphRequest request = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
								JSONObject object,
								GraphResponse response) {
							PluginFB.onFetchInviteableFriends(object);
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "friends");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Sends no Graph request. On a background thread, and only when logged in, it reports a null
	 * result, so native code receives "{}" through onFetchGroupsNative.
	 */
	public static void fetchGroups (){
        Log.d(TAG, "fetchGroups");
        final Thread t = new Thread(new Runnable(){
                public void run(){
                        try{
                            if (isLoggedIn ()){
                               PluginFB.onFetchGroups(null);
                            }
                        } catch (Exception e){
                            Log.e(TAG, "error: "+e.getMessage());
                        }
                }

        });
        t.start();
    }

	/**
	 * Native code always gets a string: the JSON text, or "{}" when the response is null.
	 */
	public static void onFetchFriends (JSONObject response){
		if (response != null){
			Log.d(TAG, "onFetchFriends response="+response.toString());
			onFetchFriendsNative(response.toString());
		}else{
			Log.d(TAG, "onFetchFriends response=null");
			onFetchFriendsNative("{}");
		}
	}

    /**
     * Same handling as onFetchFriends, but delivered to onFetchGroupsNative.
     */
    public static void onFetchGroups (JSONObject response){
        if (response != null){
            Log.d(TAG, "onFetchGroups response="+response.toString());
            onFetchGroupsNative(response.toString());
        }else{
            Log.d(TAG, "onFetchGroups response=null");
            onFetchGroupsNative("{}");
        }
    }
	/**
	 * Like fetchGroups, it issues no request. When logged in, it sends "{}" through
	 * onFetchInviteableFriendsNative from a background thread.
	 */
	public static void fetchInviteableFriends (final int start, final int count){
		Log.d(TAG, "fetchInviteableFriends");
        final Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					if (isLoggedIn ()){
						PluginFB.onFetchInviteableFriends(null);
					}
				} catch (Exception e){
					Log.e(TAG, "error: "+e.getMessage());
				}
			}

		});
		t.start();
	}

	/**
	 * A null response becomes "{}" so the native side still gets one answer.
	 */
	public static void onFetchInviteableFriends (JSONObject response){
		if (response != null){
			Log.d(TAG, "onFetchInviteableFriends response="+response.toString());
			onFetchInviteableFriendsNative(response.toString());
		}
		else
			onFetchInviteableFriendsNative("{}");
	}

	/**
	 * Requests the listed profile fields of /me and passes the answer to onGetUserInfo. Nothing is
	 * sent when logged out.
	 */
	public static void getUserInfo (){
		Log.d(TAG, "getUserInfo");
		if (isLoggedIn ()){
			GraphRequest request = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(
								JSONObject object,
								GraphResponse response) {
							PluginFB.onGetUserInfo(object);
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id,name,first_name,last_name,email,gender,birthday");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * Unlike the friends and groups handlers, a null response is dropped without any native call,
	 * so native code gets no reply for it.
	 */
	public static void onGetUserInfo (JSONObject response){
		if (response != null){
			Log.d(TAG, "onGetUserInfo response="+response.toString());
			onGetUserInfoNative(response.toString());
		}
	}

	/**
	 * Calls any Graph path and echoes tag back to onApiNative, so native code can match each reply
	 * to its request. No login check is made; the current token, possibly null, is sent as it
	 * stands.
	 */
	public static void api (String method, Map<String,Object> params, final String tag){
		Log.d(TAG, "api method="+method+" tag="+tag);
		GraphRequest request = GraphRequest.newGraphPathRequest(
				AccessToken.getCurrentAccessToken(),
				method,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						String msg = null;
						if (error != null)
							msg = error.getErrorMessage();
						// When the response carries no JSON object, onApi logs msg and sends it to
						// native code as {"error":{"message":msg}}.
						PluginFB.onApi(response.getJSONObject(), tag, msg);
					}
				});
		Bundle parameters = new Bundle();
		// Every value is turned into text with toString, so {"fields": "id", "limit": 5} sends
		// fields=id and limit=5. A null value throws here, before the request starts.
		for (Map.Entry<String,Object> entry : params.entrySet()) {
			parameters.putString(entry.getKey(), entry.getValue().toString());
		}
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Both outcomes reach onApiNative with the same tag. A null response means failure, and its
	 * text comes from msg.
	 */
	public static void onApi (JSONObject response, String tag, String msg){
		if (null == response) {
			Log.e(TAG, "onApi error: " + msg);
			onApiNative(errorJson(msg), tag);
			return;
		}
		Log.d(TAG, "onApi response="+response.toString());
		onApiNative(response.toString(), tag);
	}

	/** The reply for a failed Graph request, shaped like Graph's own error answers. */
	private static String errorJson(String msg){
		// quote escapes the message, so one containing quotes stays valid JSON. For example, Bad
		// "id" gives {"error":{"message":"Bad \"id\""}}.
		return "{\"error\":{\"message\":" + JSONObject.quote(msg) + "}}";
	}

	public static void inviteFriend(int user_id, String title, String message){
		Log.d(TAG, "inviteFriend");
		if (isLoggedIn ()){
			onInviteFriend (null);
		}
	}

	/**
	 * Forwards only non-null responses to onInviteFriendNative.
	 */
	public static void onInviteFriend (JSONObject response){
		if (response != null){
			Log.d(TAG, "onInviteFriend response="+response.toString());
			onInviteFriendNative(response.toString());
		}
	}

	/**
	 * Returns the raw token string, or an empty string when no token is stored. Unlike isLoggedIn,
	 * it does not check expiry.
	 */
	public static String getAccessToken(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null)
			return "";
		Log.d(TAG, "getAccessToken token="+accessToken.toString());

		return accessToken.getToken();
	}

    public static String getSdkVersion(){
        Log.d(TAG, "getSdkVersion version="+FacebookSdk.getSdkVersion());
        return FacebookSdk.getSdkVersion();
    }

	/**
	 * Returns "0" rather than null when logged out or without a token, so callers always get a
	 * string.
	 */
	public static String getUserID(){
		Log.d(TAG, "getUserID");
		if (isLoggedIn ()){
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null) {
				Log.d(TAG, "getUserID userid=" + accessToken.getUserId());
				return accessToken.getUserId();
			}
		}
		return "0";
	}

	// Shares a link when people are tagged, otherwise a photo from a local path or a remote url
	public static void share(final String title,
							 final String contentUrl,
							 final String imageUrl,
							 final String description,
							 final String[] peopleIds)
	{
		// All sharing runs on a new thread and only when logged in. Any exception, such as one
		// from a null peopleIds array, is caught and logged.
		final Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					if (isLoggedIn ()) {
                        Log.d(TAG, "##INFO>> facebookShare called with peoples:");
                        for(String s : peopleIds) Log.d(TAG, "##FBID>> " + s);
                        // One or more tagged people selects link content. An empty array falls
                        // through to photo sharing, where imageUrl decides the source.
                        if(peopleIds.length > 0)
                        {
                            ShareLinkContent shareContent = new ShareLinkContent.Builder()
                                    .setContentTitle(title)
                                    .setContentUrl(Uri.parse(contentUrl))
                                    .setImageUrl(Uri.parse(imageUrl))
                                    .setContentDescription(description)
                                    .setPeopleIds(Arrays.asList(peopleIds))
                                    .build();
                            ShareDialog shareDialog = new ShareDialog(_appActivity);
                            shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
                        }
                        else
                        {
                            if (!imageUrl.contains("https://") && !imageUrl.contains("http://")) {
                                Log.d(TAG, "##INFO>> facebookShare called with path: " + imageUrl);
                                File file = new File(imageUrl);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                SharePhoto photo = new SharePhoto.Builder()
                                        .setBitmap(bitmap)
                                        .build();
                                SharePhotoContent content = new SharePhotoContent.Builder()
                                        .addPhoto(photo)
                                        .build();
                                ShareDialog shareDialog = new ShareDialog(_appActivity);
                                // Registering on the shared callback manager lets onActivityResult
                                // route this dialog's result to the callback below.
                                shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
                                    @Override
                                    public void onSuccess(Sharer.Result result) {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onError(FacebookException error) {

                                    }
                                });
                                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                            }
                            else
                            {
                                Log.d(TAG, "##INFO>> share called with image url: " + imageUrl);
                                // The image loader is a global singleton. It is configured here on
                                // first use with a 50 MB disk cache named by MD5 hashes of the
                                // url, and later calls reuse that setup.
                                if(!ImageLoader.getInstance().isInited()) {
                                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_appActivity)
                                            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                                            .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                                            .build();

                                    ImageLoader.getInstance().init(config);
                                }

                                // Caching on disk lets a later share of the same url skip the
                                // download.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .cacheOnDisk(true)
                                        .build();

                                // loadImage returns at once, and the dialog is built only in
                                // onLoadingComplete. A failed or cancelled load therefore shows no
                                // dialog.
                                ImageLoader.getInstance().loadImage(imageUrl, options, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        // Only this remote-image branch uses the title, as the
                                        // photo caption.
                                        SharePhoto photo = new SharePhoto.Builder()
                                                .setCaption(title)
                                                .setBitmap(bitmap)
                                                .build();
                                        SharePhotoContent content = new SharePhotoContent.Builder()
                                                .addPhoto(photo)
                                                .build();
                                        ShareDialog shareDialog = new ShareDialog(_appActivity);
                                        shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
                                            @Override
                                            public void onSuccess(Sharer.Result result) {

                                            }

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onError(FacebookException error) {

                                            }
                                        });
                                        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {

                                    }
                                });
                            }
                        }
					}
				} catch (Exception e){
					Log.e(TAG, "error: "+e.getMessage());
				}
			}

		});
		t.start();
	}
	/**
	 * Fetches last name, id, first name and picture for the given user id. The answer or error
	 * message goes to onFetchUserInfo, and nothing is sent when logged out.
	 */
	public static void fetchUserInfo(final String userId) {
		Log.d(TAG, "fetchUserInfo for id: " + userId);
		if (isLoggedIn ()){
			// For example, userId 12345 gives the path /12345/.
			String graphPath = "/" + userId + "/";
			GraphRequest request = GraphRequest.newGraphPathRequest(
					AccessToken.getCurrentAccessToken(),
					graphPath,
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							FacebookRequestError error = response.getError();
							String msg = null;
							if (error != null)
								msg = error.getErrorMessage();
							PluginFB.onFetchUserInfo(response.getJSONObject(), msg);
						}
					});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "last_name,id,first_name,picture");
			request.setParameters(parameters);
			request.executeAsync();
		}
	}

	/**
	 * A null response logs the error message and sends it as {"error":{"message":msg}}.
	 */
	public static void onFetchUserInfo (JSONObject response, String msg){
		if (null == response) {
			Log.e(TAG, "onFetchUserInfo error: " + msg);
			onFetchUserInfoNative(errorJson(msg));
			return;
		}
		Log.d(TAG, "onFetchUserInfo response="+response.toString());
		onFetchUserInfoNative(response.toString());
	}

	/**
	 * Success sends true with the user id. Failure sends false with the message, and a null
	 * message becomes an empty string, so native code never receives null here.
	 */
	public static void onLogin (AccessToken accessToken, String msg){
		if (null == accessToken) {
			onLoginNative(false, msg == null ? "" : msg);
		} else {
			onLoginNative(true, accessToken.getUserId());
		}
	}

	/**
	 * Implemented in native code. Each is invoked on whichever thread delivered the result: an SDK
	 * callback, the image loader's completion callback or a worker thread started here.
	 */
	public static native void onLoginNative (boolean isLogin, String userIdOrError);
	public static native void onFetchFriendsNative (String data);
    public static native void onFetchGroupsNative (String data);
	public static native void onFetchInviteableFriendsNative (String data);
	public static native void onGetUserInfoNative (String data);
	public static native void onApiNative (String data, String tag);
	public static native void onInviteFriendNative (String data);
	public static native void onFetchUserInfoNative (String data);
}
