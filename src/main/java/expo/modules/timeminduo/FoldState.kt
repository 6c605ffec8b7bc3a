/*
 * Fold posture; HALF_OPENED makes a division active and the hinge partiallyOpen.
 */
package expo.modules.timeminduo

enum class FoldState { FLAT, HALF_OPENED }
