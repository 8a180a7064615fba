/*
 * Application subclass that creates one BMFService when the process starts and hands it to
 * activities through getService.
 */
package com.syvavex;

import android.app.Application;

import com.syvavex.model.BMFService;

public class BMFApplication extends Application {
    private BMFService _service;
    
    public BMFApplication() {
        _service = new BMFService();
    }
    
    public BMFService getService() {
        return _service;
    }
    
}
