package expo.modules.timemindwidget

/**
 * Declares no members; all behavior comes from WelvoVelBaseWidgetProvider.
 */
class CoupleWidgetProvider : WelvoVelBaseWidgetProvider()
