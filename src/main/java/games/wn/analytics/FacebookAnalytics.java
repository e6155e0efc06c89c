/*
 * Forwards game analytics calls to a Facebook AppEventsLogger created from the activity in the
 * constructor. Only logEvent, tutorialComplete, levelUp and logPurchase reach the logger; the
 * other methods only write a debug line, init always returns true and getVersion returns "". The
 * shared methods have the same names and signatures as those in the Firebase class.
 */
package games.wn.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalytics
{
    private static final String TAG = "tslots FBAnalytics";
    
   	/**
   	 * Created once in the constructor and used by every method that records an event.
   	 */
   	private AppEventsLogger _logger;
       
    public FacebookAnalytics(Activity activity) 
    {
		_logger = AppEventsLogger.newLogger(activity);
    }

	/**
	 * The flag is only logged; the logger is left as it is.
	 */
	public void setGDPR(boolean isAllowed)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setGDPR > " + (isAllowed ? "true" : "false"));
	}

    public boolean init()
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::init > java " + 0);
		return true;
	}

    public String getVersion()
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::getVersion > java " + 0);
		return "";
	}

    public void setUserProperty(String name, String value)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setUserProperty > java " + 0);
	}

    public void setUserID(String id)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setUserID > java " + 0);
	}

    public void setScreenName(String name, String screenClass)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setScreenName > java " + 0);
	}

    public void logEvent(String event, Bundle params)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::logEvent > Called with event name " + event);
		_logger.logEvent(event, params);
	}

    public void resetAnalytics()
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::resetAnalytics > java " + 0);
	}

    public void setAnalyticsCollectionEnabled(boolean enable)
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setAnalyticsCollectionEnabled > java " + 0);
	}

	public void tutorialComplete( int step )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::tutorialComplete > step " + step);

		final Bundle params = new Bundle();
		params.putString("fb_content", "tutorial");
		params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, Integer.toString(step) );
		// Success is 1 for any step of 0 or more; for example, step 3 sends content id "3" with
		// success 1, and step -1 sends "-1" with success 0.
		params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, (step >= 0 ? 1 : 0));
		_logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
	}

	public void levelUp( int level )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::levelUp > level " + level);

		final Bundle params = new Bundle();
		// The level is sent as a string under "fb_level", for example "12".
		params.putString("fb_level", Integer.toString(level) );
		_logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
	}

	public void logPurchase( float priceUnitAsFloat, String currency )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::logPurchase > " + priceUnitAsFloat + " - " + currency);

		// BigDecimal.valueOf takes a double, so the float is widened first: 0.99f becomes
		// 0.9900000095367432. Currency.getInstance throws IllegalArgumentException for a code that
		// is not ISO 4217, and it is not caught here.
		_logger.logPurchase(BigDecimal.valueOf(priceUnitAsFloat), Currency.getInstance(currency));
	}

	public void setCurrentLevel( int level )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::setCurrentLevel > level " + level);
	}

	public void replaceUserId( String prevUserId, String userId )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::replaceUserId > prevUserId " + prevUserId + " userId " + userId);
	}

	public void socialNetworkConnect( String sn )
	{
		Log.d(TAG, "INFO >> FacebookAnalytics::socialNetworkConnect > sn " + sn);
	}
}
