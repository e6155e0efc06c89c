// Stand-in for Facebook Audience Network: an ad as its listener callbacks name it.
package com.facebook.ads;

public interface Ad {
}
