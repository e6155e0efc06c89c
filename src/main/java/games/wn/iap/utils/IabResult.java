/*
 * Holds a billing response code and its message; only code 0 counts as success, and every other
 * value, negatives included, is a failure. For example, toString gives "IabResult: OK (response:
 * 0)".
 */
package games.wn.iap.utils;

/**
 * A billing response code with its message; 0 is success.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
