/*
 * Registers the indoor positioning bridge module with React Native; the package adds no view
 * managers.
 */
package com.rensabex.li.personalcontrolapp.indoorPositioning;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IndoorPositioningPackage implements ReactPackage {

    @Override public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, which adds its own lifecycle listener to the given
        // context.
        return Arrays.<NativeModule>asList(new IndoorPositioningModule(reactContext));
    }
}
