/*
 * Declares the JavaScript-facing contract of a React Native module named "RNOcr": one abstract ocr
 * method that takes an image path and reports its outcome only through the Promise that a concrete
 * subclass settles.
 */
package com.fenbelix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeOcrSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "RNOcr";

  public NativeOcrSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void ocr(String imagePath, Promise promise);
}
