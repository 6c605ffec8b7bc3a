package expo.modules.timemindwidget

/** A round anniversary: [value] years when [years] is true, else [value] days. */
data class AnniversaryMilestone(val years: Boolean, val value: Int)
