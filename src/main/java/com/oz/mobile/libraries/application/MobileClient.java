/*
 * Acts as the MIDlet entry point: the constructor registers the MIDlet with AppController and
 * ImpsClient, creates the shared controller on this MIDlet's display and resets its arguments, and
 * each lifecycle callback then forwards to that controller.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.ImpsClient;

public class MobileClient extends MIDlet {
    static {
        new Object();
    }

    /** main entry point **/
    public MobileClient() {
        AppController.midlet = this;
        ImpsClient.setMidlet(this);
		// 初始化程式控制器
        AppController.mainInstance = new AppController(Display.getDisplay(this), this);
	    AppController.mainInstance.resetArgs();
    }

    /**
     * The unconditional flag is not consulted, and exit is called in every case.
     */
    public final void destroyApp(boolean unconditional) {
        AppController.mainInstance.exit();
    }
    
    public final void pauseApp() {
	    AppController.mainInstance.pause();  
    }
    
    public final void startApp() {
        AppController.mainInstance.start(); 
    }
}
