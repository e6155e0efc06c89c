// Stand-in for the Facebook SDK: what a share request carries.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    /** The content as the extras of the share request. */
    public abstract Bundle toBundle();
}
