package expo.modules.timemindwidget

/** How an anniversary stands today: counting down to it, counting days since it, today, or gone. */
enum class AnniversaryKind { COUNTDOWN, COUNT_UP, TODAY, PASSED }
