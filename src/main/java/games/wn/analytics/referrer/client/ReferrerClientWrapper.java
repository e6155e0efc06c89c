/*
 * Base for referrer sources. A subclass constructor calls init, which stores the listener and then
 * calls the subclass initClient. start begins fetching. A subclass reports a result by calling
 * setReferrer and then onReferrerReceived, which passes the provider and the current referrer to
 * the listener.
 */
package games.wn.analytics.referrer.client;

import android.content.Context;

import games.wn.analytics.referrer.ReferrerHelper;

public abstract class ReferrerClientWrapper {

    private ReferrerReceivedListener _listener = null;
    /**
     * Starts as "", so getReferrer returns "" until a subclass sets a value.
     */
    private String _referrer = "";

    /**
     * Subclass constructors call this instead of a base constructor. Their own field initializers
     * have already run by then and so cannot overwrite what initClient assigns.
     */
    protected void init(Context context, ReferrerReceivedListener listener) {
        _listener = listener;
        initClient(context);
    }

    protected abstract void initClient(Context context);

    public abstract Object getReferrerClient();

    public abstract ReferrerHelper.ReferrerProvider getProvider();

    public abstract void start();

    protected void onReferrerReceived() {
        // With no listener the notification is dropped silently.
        if (_listener != null)
            _listener.onReferrerReceived(getProvider(), getReferrer());
    }

    protected void setReferrer(String referrer) {
        _referrer = referrer;
    }

    public String getReferrer() {
        return _referrer;
    }

    public interface ReferrerReceivedListener {
        void onReferrerReceived(ReferrerHelper.ReferrerProvider provider, String referrer);
    }
}
