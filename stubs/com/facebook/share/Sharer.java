// Stand-in for the Facebook SDK: the outcome type of a share.
package com.facebook.share;

public interface Sharer {
    /**
     * Empty here; the SDK's Result carries a post id.
     */
    class Result {
    }
}
