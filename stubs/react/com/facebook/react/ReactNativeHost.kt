// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react

/** The old architecture's host; only its type is named by the app. */
abstract class ReactNativeHost
