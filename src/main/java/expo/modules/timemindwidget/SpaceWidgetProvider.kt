/*
 * Declares an empty-bodied provider whose behavior all comes from WelvoVelBaseWidgetProvider.
 */
package expo.modules.timemindwidget

class SpaceWidgetProvider : WelvoVelBaseWidgetProvider()
