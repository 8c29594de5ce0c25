package com.norverex.core.controller;

public class AvatarController extends AvatarControllerBase {

    
    private static AvatarController sInstance = null;
    
    /*
     * Lazily creates the shared instance,
     * so no separate init call is needed.
     */
    public static AvatarController getInstance(){
	if(sInstance == null){
	    sInstance = new AvatarController();
	}
	
	return sInstance;
    }
    
    @Override
    public void destroy(){
	super.destroy();
	// Clearing the shared instance lets the next getInstance build a fresh controller.
	sInstance = null;
    } 
}
