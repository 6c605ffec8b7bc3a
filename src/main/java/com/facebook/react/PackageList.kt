// The app's React Native package list, which React Native's autolinking generates in a real
// build: Expo's package, which brings the modules that expo.modules.ExpoModulesPackageList names.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}
