/*
 * Declares a widget provider that inherits all of its behavior from WelvoVelBaseWidgetProvider
 * unchanged.
 */
package expo.modules.timemindwidget

class NextTaskWidgetProvider : WelvoVelBaseWidgetProvider()
