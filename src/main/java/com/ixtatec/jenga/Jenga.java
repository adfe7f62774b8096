/*
 * Application entry point that hands a new MenuScreen to BaseMidlet and leaves shutdown to it.
 */
package com.ixtatec.jenga;

import unnamed.BaseMidlet;
import unnamed.MenuScreen;

public class Jenga extends BaseMidlet {

    @Override
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public Jenga() {
        super(new MenuScreen());
    }
}
