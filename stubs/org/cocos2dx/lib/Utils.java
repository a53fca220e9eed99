/* Stand-in for the Cocos2d-x engine's Utils: the multi-touch switch. */
package org.cocos2dx.lib;

public class Utils {
    public static boolean mult_touch = true;
}
