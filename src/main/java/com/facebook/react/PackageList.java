package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages of the autolinked libraries, as React Native's Gradle plugin generates this class.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new com.fenbelix.OcrPackage(),
      new com.torrevex.TorreVexPackage()
    ));
  }
}
