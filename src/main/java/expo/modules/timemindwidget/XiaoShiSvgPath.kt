package expo.modules.timemindwidget

/**
 * Minimal SVG path "d" parser for the card Xiao Shi sprite.
 *
 * Handles absolute M / L / H / V / C / Q commands and Z / z; any other
 * command is skipped.
 */
internal object XiaoShiSvgPath {
  data class Command(val type: Char, val args: List<Float>)

  fun parse(d: String): List<Command> {
    // Tokenize: command letters start a new command; numbers (incl. `-` as a
    // separator and `1.5.3` compound decimals) accumulate into the current one.
    val tokens = mutableListOf<Pair<Char, MutableList<Float>>>()
    val num = StringBuilder()
    fun flushNum() {
      val value = num.toString().toFloatOrNull()
      // Numbers before the first command letter are dropped.
      if (value != null && tokens.isNotEmpty()) tokens.last().second.add(value)
      num.setLength(0)
    }
    for (ch in d) {
      when {
        ch.isLetter() -> { flushNum(); tokens.add(ch to mutableListOf()) }
        // A minus starts a new number, so "3-2" yields 3 and -2.
        ch == '-' -> { flushNum(); num.append('-') }
        // A second dot starts a new number, so "1.5.3" yields 1.5 and .3.
        ch == '.' && num.contains('.') -> { flushNum(); num.append('.') }
        ch.isDigit() || ch == '.' -> num.append(ch)
        else -> flushNum() // comma / whitespace separator
      }
    }
    flushNum()

    val out = mutableListOf<Command>()
    for ((cmd, args) in tokens) {
      val stride = when (cmd) {
        'M', 'L' -> 2
        'H', 'V' -> 1
        'C' -> 6
        'Q' -> 4
        'Z', 'z' -> 0
        else -> continue
      }
      // Lowercase z is emitted as Z and carries no arguments.
      if (stride == 0) { out.add(Command('Z', emptyList())); continue }
      var i = 0
      var effective = cmd
      // Trailing arguments fewer than the stride are dropped.
      while (i + stride <= args.size) {
        out.add(Command(effective, args.subList(i, i + stride).toList()))
        i += stride
        if (effective == 'M') effective = 'L' // per spec, extra coordinate pairs after M are implicit lineto
      }
    }
    return out
  }
}
