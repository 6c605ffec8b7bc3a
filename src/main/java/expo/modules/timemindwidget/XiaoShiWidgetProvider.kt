package expo.modules.timemindwidget

/**
 * Adds nothing to WelvoVelBaseWidgetProvider; it exists as its own class name.
 */
class XiaoShiWidgetProvider : WelvoVelBaseWidgetProvider()
