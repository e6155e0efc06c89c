/*
 * Boots AppActivity through its full Robolectric start, pumps the main Looper for two seconds so
 * work posted during start-up can finish, then prints every recorded native call without asserting
 * anything.
 */
package example;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's start under Robolectric: boots the Application and AppActivity as Android would,
 * lets the start's work settle and prints the native calls that reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeCalls.settle(2000);
        System.out.println("Native calls at start: " + NativeCalls.all());
    }
}
