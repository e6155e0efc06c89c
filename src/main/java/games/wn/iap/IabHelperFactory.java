/*
 * Always builds the Google Play helper, with the activity's Application as billing context.
 */
package games.wn.iap;

import android.app.Activity;

public class IabHelperFactory {

    static BillingHelper createHelper(final Activity act) {
        return new GooglePlayBillingHelper(act, act.getApplication());
    }
}
