/*
 * Decides, without Android types, what the Spaces widget shows. state picks the first space and
 * that space's chores for a given day key, and url turns the chosen state into a deep link or
 * null. status, mood, the tone functions and initial derive per-chore text and visuals from the
 * same chore data. The layout helpers take measured heights and return only which pieces fit.
 * Every function is stateless, but state matches days by exact string, so the day key passed in
 * must use the stored yyyy-MM-dd form, as dayKey produces.
 */
package expo.modules.timemindwidget

import java.text.BreakIterator
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min

/**
 * Pure, Android-free decisions for the Spaces widget. Layout/rendering code asks
 * this object what to show.
 */
object SpaceWidgetRules {
    enum class Tone { RED, ORANGE, GREEN, MINT, PINK, BLUE, INDIGO, PURPLE }
    enum class Mood { ALERT, SLEEPY, HAPPY, IDLE }

    data class OpenParts(val prefix: String, val suffix: String)
    sealed class State {
        object SignedOut : State()
        object Unknown : State()
        object Empty : State()
        data class Locked(val space: WidgetSpace) : State()
        data class Ready(val space: WidgetSpace, val chores: List<WidgetSpaceChore>) : State()
    }

    const val MAX_SPACES = 3
    const val MAX_MEDIUM_ROWS = 3
    /**
     * ROW_GAP is the default gap in mediumRows and also spaces the list and due lines in
     * mediumLeft; HEADER_GAP is used only by smallLayout.
     */
    const val ROW_GAP = 6
    const val HEADER_GAP = 8
    const val CREATE_URL = "welvovel://spaces/new"

    /**
     * Allows only 1 to 64 ASCII letters, digits, underscores or hyphens, so an accepted id needs
     * no escaping in a URL path.
     */
    private val SAFE_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val DAY_KEY = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")

    /**
     * Checks only shape and the ranges month 1..12 and day 1..31, so "2024-02-31" passes while
     * "2024-13-01" fails.
     */
    fun isDayKey(key: String): Boolean {
        val parts = DAY_KEY.matchEntire(key)?.destructured?.toList()?.map { it.toInt() }
            ?: return false
        val (_, month, day) = parts
        return month in 1..12 && day in 1..31
    }

    /**
     * Formatting with Locale.US keeps the digits ASCII. Calendar.MONTH counts from zero, so
     * January (0) prints as "01".
     */
    fun dayKey(now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val calendar = GregorianCalendar(zone, Locale.US).apply { timeInMillis = now }
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DATE)
        )
    }

    /**
     * Chooses the widget state. A null space list means the spaces are not known yet,
     * which is distinct from a confirmed empty list.
     */
    fun state(signedIn: Boolean, spaces: List<WidgetSpace>?, today: String): State {
        if (!signedIn) return State.SignedOut
        // A null list means not yet known; it is kept apart from an empty list, which gives Empty.
        if (spaces == null) return State.Unknown
        val pinned = spaces.firstOrNull() ?: return State.Empty
        // Any access value other than exactly "pro" locks the space.
        if (pinned.access != "pro") return State.Locked(pinned)
        // Only the first entry whose day matches is used. With no match, the state is still Ready,
        // with an empty chore list.
        val todays = pinned.days.firstOrNull { it.day == today }?.chores.orEmpty()
        return State.Ready(pinned, todays)
    }

    fun url(state: State): String? = when (state) {
        State.SignedOut, State.Unknown -> null
        State.Empty -> CREATE_URL
        is State.Locked -> spaceUrl(state.space.id)
        is State.Ready -> spaceUrl(state.space.id)
    }

    /**
     * Returns null for an id that fails SAFE_ID, so Locked and Ready states can also produce no
     * link.
     */
    fun spaceUrl(id: String): String? = if (SAFE_ID.matches(id)) "welvovel://spaces/$id" else null

    fun status(chore: WidgetSpaceChore, labels: SpaceLabels): String = when {
        // For a finished chore of the user's own, the "me" label replaces the name.
        chore.done -> labels.format("done", "name" to if (chore.mine) labels.get("me") else chore.who)
        chore.mine -> labels.get("turnMine")
        else -> labels.format("turn", "name" to chore.who)
    }

    /** True for the user's own unfinished chore. */
    fun highlighted(chore: WidgetSpaceChore): Boolean = chore.mine && !chore.done

    data class SmallLayout(val mode: SmallMode, val showHeader: Boolean)
    enum class SmallMode { PAIR, SINGLE, MESSAGE }

    // The header is shown only when it fits together with the chosen content.
    fun smallLayout(
        choreCount: Int,
        contentHeight: Int,
        headerHeight: Int,
        pairHeight: Int,
        singleHeight: Int,
        messageHeight: Int,
    ): SmallLayout {
        // For example, contentHeight 100, header 20 and pair 80 need 20 + 8 + 80 = 108, which does
        // not fit.
        fun withHeader(height: Int) = headerHeight + HEADER_GAP + height <= contentHeight
        return when {
            // PAIR is chosen only when it fits with its header. Otherwise two or more chores fall
            // through to SINGLE.
            choreCount >= 2 && withHeader(pairHeight) -> SmallLayout(SmallMode.PAIR, true)
            choreCount >= 1 -> SmallLayout(SmallMode.SINGLE, withHeader(singleHeight))
            else -> SmallLayout(SmallMode.MESSAGE, withHeader(messageHeight))
        }
    }

    // At least one row is always shown; further rows, with spacing between them,
    // are added while they fit.
    fun mediumRows(
        choreCount: Int,
        contentHeight: Int,
        rowHeight: Int,
        gap: Int = ROW_GAP,
        limit: Int = MAX_MEDIUM_ROWS,
    ): Int {
        if (choreCount <= 0) return 0
        val maxRows = min(choreCount, limit)
        var count = 1
        // For example, with 5 chores, rows 30, gap 6 and height 100: two rows need 66 and fit, and
        // three rows need 102 and stop at 2. The first row is kept even if it is taller than the
        // space.
        while (count < maxRows) {
            val requestedHeight = (count + 1) * rowHeight + count * gap
            if (requestedHeight > contentHeight) break
            count += 1
        }
        return count
    }

    data class MediumLeft(val showHeader: Boolean, val showList: Boolean, val showDue: Boolean)

    // Header, list line and due line are added in that order while they still fit.
    fun mediumLeft(
        contentHeight: Int,
        headerHeight: Int,
        listHeight: Int,
        dueHeight: Int,
    ): MediumLeft {
        var used = 0
        fun fits(height: Int, gap: Int): Boolean {
            if (height <= 0) return false
            // A gap is added only after something has been placed. A skipped item uses no space,
            // so a later, smaller one can still fit.
            val needed = height + if (used > 0) gap else 0
            val ok = used + needed <= contentHeight
            if (ok) used += needed
            return ok
        }
        return MediumLeft(
            showHeader = fits(headerHeight, 0),
            showList = fits(listHeight, ROW_GAP),
            showDue = fits(dueHeight, ROW_GAP)
        )
    }

    fun headerTone(kind: String): Tone = if (kind == "family") Tone.ORANGE else Tone.BLUE

    fun avatarTone(name: String, mine: Boolean, kind: String): Tone {
        if (mine) return headerTone(kind)
        // Other members get a stable tone hashed from the code points of their name.
        val palette = listOf(
            Tone.GREEN, Tone.PINK, Tone.INDIGO, Tone.PURPLE, Tone.MINT,
            if (kind == "family") Tone.BLUE else Tone.ORANGE
        )
        var hash = 0
        var index = 0
        while (index < name.length) {
            val codePoint = name.codePointAt(index)
            // Masking to 16 bits keeps the hash non-negative, so the modulo gives 0..5. For "A",
            // 65 % 6 = 5, which picks the last slot.
            hash = (hash * 31 + codePoint) and 0xffff
            index += Character.charCount(codePoint)
        }
        return palette[hash % palette.size]
    }

    fun initial(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "?"
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply {
            setText(trimmed)
        }
        // The first character boundary keeps a whole grapheme, such as an emoji or a base letter
        // with its accent. If no boundary past 0 is found, the whole trimmed string is used.
        val end = iterator.next().takeIf { it > 0 } ?: trimmed.length
        return trimmed.substring(0, end).uppercase(Locale.ROOT)
    }

    // An unfinished chore of the user's own alerts; otherwise the mood reflects
    // whether there is nothing, something open, or everything done.
    fun mood(chores: List<WidgetSpaceChore>): Mood = when {
        // An open chore of the user's own outranks everything else. Open chores that belong only
        // to others give IDLE, and all chores done gives HAPPY.
        chores.any { it.mine && !it.done } -> Mood.ALERT
        chores.isEmpty() -> Mood.SLEEPY
        chores.any { !it.done } -> Mood.IDLE
        else -> Mood.HAPPY
    }

    fun openParts(template: String): OpenParts? {
        val parts = template.split("{count}")
        // The template needs exactly one "{count}". For "{count} left on the list", the prefix is
        // "" and the suffix is "left on the list".
        if (parts.size != 2) return null
        return OpenParts(parts[0].trim(), parts[1].trim())
    }
}
