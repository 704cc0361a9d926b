/*
 * Sets up the React Native host for the application: the JS entry module is "index", developer
 * support, the new architecture and Hermes are all turned off, and BabyFreeReactPackage is added
 * to the list built by PackageList. onCreate initialises SoLoader before React Native needs its
 * native libraries.
 */
package com.solvira.babyfree;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Appended to the list PackageList returns, so its modules are registered alongside the
          // others in that list.
          packages.add(new BabyFreeReactPackage());
          return packages;
        }


        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            return false;
        }
        @Override
        protected Boolean isHermesEnabled() {
            return Boolean.FALSE;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The second argument false tells SoLoader that no native exopackage is in use.
    SoLoader.init(this, false);
  }
}
