package expo.modules.timemindwidget

/**
 * Adds nothing; all behaviour comes from WelvoVelBaseWidgetProvider.
 */
class QuickAddWidgetProvider : WelvoVelBaseWidgetProvider()
