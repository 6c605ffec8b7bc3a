/*
 * Registers the mood check-in widget, using the base provider's behaviour unchanged.
 */
package expo.modules.timemindwidget

class MoodCheckInWidgetProvider : WelvoVelBaseWidgetProvider()
