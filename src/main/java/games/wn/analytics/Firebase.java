/*
 * Wraps a FirebaseAnalytics instance taken from the activity in the constructor and passes most
 * calls straight through. setGDPR and init only log, and init always returns true. getVersion
 * returns the Firebase instance id, not a version string.
 */
package games.wn.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Firebase 
{
	private static  final String TAG = "tslots Firebase";	
	
	//Member vars
	private FirebaseAnalytics _firebaseAnalytics; //FirebaseAnalytics reference
	/**
	 * Kept because setCurrentScreen needs the activity that is showing the screen.
	 */
	private Activity _appActivity;
		
	public Firebase( Activity activity )
	{
		//Setup FirebaseAnalytics!
		_firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		_appActivity = activity;
	}

	public void setGDPR(boolean isAllowed)
	{
		Log.d(TAG, "INFO >> Firebase::setGDPR > " + (isAllowed ? "true" : "false"));
	}

	public boolean init()
	{
		Log.d(TAG, "INFO >> Firebase::init > java " + 0);
		return true;
	}

	public String getVersion()
	{
		Log.d(TAG, "INFO >> Firebase::getVersion > java " + 0);
		return _firebaseAnalytics.getFirebaseInstanceId();
	}

	public void setUserProperty(String name, String value)
	{
		Log.d(TAG, "INFO >> Firebase::setUserProperty > java " + 0);
		_firebaseAnalytics.setUserProperty(name,value);
	}

	public void setUserID(String id)
	{
		Log.d(TAG, "INFO >> Firebase::setUserID > java " + 0);
		_firebaseAnalytics.setUserId(id);
	}

	public void setScreenName(String name, String screenClass)
	{
		Log.d(TAG, "INFO >> Firebase::setScreenName > java " + 0);
		_firebaseAnalytics.setCurrentScreen(_appActivity,name,screenClass);
	}

	public void logEvent(String event, Bundle params)
	{
		Log.d(TAG, "INFO >> Firebase::logEvent > Called with event name " + event);
		_firebaseAnalytics.logEvent(event, params);
	}

	public void resetAnalytics()
	{
		Log.d(TAG, "INFO >> Firebase::resetAnalytics > java " + 0);
		// Clears the analytics data Firebase holds for this app instance, such as the user id and
		// user properties.
		_firebaseAnalytics.resetAnalyticsData();
	}

	public void setAnalyticsCollectionEnabled(boolean enable)
	{
		Log.d(TAG, "INFO >> Firebase::setAnalyticsCollectionEnabled > java " + 0);
		_firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
	}

}
