/*
 * lookUp needs the application from app(), because it casts that application to ReactApplication
 * to reach its host. Each lookUp call returns a freshly constructed module rather than a shared
 * one.
 */
package com.solvira.babyfree;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Does React Native's part for the start and the tests: has Robolectric create the application
 * from the manifest, and finds a native module by the name JavaScript uses among the packages of
 * the application's host.
 */
final class Bridge {

  /** Creates the application; its classes must run with @LazyApplication(LazyLoad.ON). */
  static Application app() {
    // No native libraries exist on the JVM, and SoLoader.init throws under Robolectric without this.
    SoLoader.setInTestMode();
    return RuntimeEnvironment.getApplication();
  }

  static NativeModule lookUp(Application app, String name) throws Exception {
    // A new context is made per lookup, so every call constructs new module instances.
    ReactApplicationContext context = new ReactApplicationContext(app);
    // getPackages is not public on ReactNativeHost, so it is reached by reflection; invoke still
    // dispatches to the app host's override.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object reactPackage : (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
      // Turbo packages build only the named module and return null for any other name; plain
      // packages build all their modules, which are then matched by getName.
      if (reactPackage instanceof TurboReactPackage) {
        NativeModule module = ((TurboReactPackage) reactPackage).getModule(name, context);
        if (module != null) {
          return module;
        }
      } else {
        for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
          if (module.getName().equals(name)) {
            return module;
          }
        }
      }
    }
    // Null is returned when no package has the name, and the callers' casts pass that null on.
    return null;
  }
}
