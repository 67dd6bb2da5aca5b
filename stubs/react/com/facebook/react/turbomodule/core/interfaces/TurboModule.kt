// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.turbomodule.core.interfaces

/** Marks a module generated from a JavaScript spec. */
interface TurboModule
