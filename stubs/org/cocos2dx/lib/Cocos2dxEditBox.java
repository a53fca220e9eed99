/* Stand-in for the Cocos2d-x engine's edit box: it keeps the notch flag and the style it is given. */
package org.cocos2dx.lib;

public class Cocos2dxEditBox {
    public boolean isNotchScreen;
    public int style;
    public float left;

    public void changeStyle(int style, float left) {
        this.style = style;
        this.left = left;
    }
}
