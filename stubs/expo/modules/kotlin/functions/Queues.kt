// Stand-in for expo-modules-core's Queues: where an AsyncFunction runs.
package expo.modules.kotlin.functions

enum class Queues {
  DEFAULT,
  MAIN
}
