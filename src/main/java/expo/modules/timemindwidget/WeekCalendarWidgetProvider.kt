/*
 * Another provider class, with all behavior inherited from the shared base provider.
 */
package expo.modules.timemindwidget

class WeekCalendarWidgetProvider : WelvoVelBaseWidgetProvider()
