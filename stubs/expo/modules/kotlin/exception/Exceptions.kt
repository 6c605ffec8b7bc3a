// Stand-in for expo-modules-core's Exceptions.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
