// Stand-in for React Native's ReactPackage: an entry of the app's PackageList.
package com.facebook.react

interface ReactPackage
