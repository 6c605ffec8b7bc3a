// Stand-in for React Native's ReactApplication: the application gives the ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
