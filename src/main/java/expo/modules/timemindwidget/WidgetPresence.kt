/*
 * Three-state answer to whether a widget is installed, including unknown.
 */
package expo.modules.timemindwidget

enum class WidgetPresence {
    INSTALLED,
    NONE,
    UNKNOWN,
}
