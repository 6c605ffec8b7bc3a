package expo.modules.timemindwidget

/** All behaviour lives in [WelvoVelBaseWidgetProvider]. */
class WorkCountdownWidgetProvider : WelvoVelBaseWidgetProvider()
