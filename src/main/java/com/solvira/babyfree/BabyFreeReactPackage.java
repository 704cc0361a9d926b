/*
 * Hands React Native the app's native modules and views: one BabyFreeSecureServerModule built on
 * the given context, and no view managers at all.
 */
package com.solvira.babyfree;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The app's own package: registers BabyFreeSecureServerModule on the bridge.
 */
public class BabyFreeReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built on every call, so each lookup gets its own instance; the tests expect
    // its construction to empty the stored RTMPSERVER value.
    return Collections.singletonList(new BabyFreeSecureServerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
