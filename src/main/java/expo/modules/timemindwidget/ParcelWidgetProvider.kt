package expo.modules.timemindwidget

/**
 * Provider for the parcel widget: the user's uncollected parcel codes.
 */
class ParcelWidgetProvider : WelvoVelBaseWidgetProvider()
