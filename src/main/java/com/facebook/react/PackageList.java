/*
 * Supplies the host's package list: every getPackages call builds a new list holding only a fresh
 * MainReactPackage, and the constructor never uses its host argument.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The autolinked packages. React Native's build generates this class; with no Gradle it is kept
 * here. No native library besides React Native's core is linked.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    List<ReactPackage> packages = new ArrayList<>();
    packages.add(new MainReactPackage());
    return packages;
  }
}
