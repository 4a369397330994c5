/*
 * Stand-in for the Cocos2d-x engine's edit box (org.cocos2dx.lib, absent here).
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxEditBox extends Cocos2dxEditText {

    public Cocos2dxEditBox(Context context) {
        super(context);
    }
}
