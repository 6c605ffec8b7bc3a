/*
 * Fold direction; DuoStateMapper stretches a zero-length fold along it.
 */
package expo.modules.timeminduo

enum class FoldOrientation { VERTICAL, HORIZONTAL }
