package expo.modules.timemindwidget

/**
 * All behaviour comes from WelvoVelBaseWidgetProvider; this class adds nothing.
 */
class LifeAgeWidgetProvider : WelvoVelBaseWidgetProvider()
