// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.uimanager

/** A native view type for JavaScript; this app registers none. */
abstract class ViewManager<T, C>
