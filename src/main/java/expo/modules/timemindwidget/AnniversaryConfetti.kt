package expo.modules.timemindwidget

/**
 * Where the anniversary card's confetti pieces sit. Positions are fractions of the card, so the
 * pattern scales with the widget; a quiet card shows the first few pieces, an intense one (today
 * or a milestone) shows all of them, more opaque.
 */
object AnniversaryConfetti {
  /** [kind] 0 shows the anniversary's own glyph, 1 the layout's dot. */
  data class Piece(val kind: Int, val x: Float, val y: Float)

  val PIECES: List<Piece> = listOf(
    Piece(0, 0.82f, 0.10f),
    Piece(1, 0.62f, 0.22f),
    Piece(1, 0.90f, 0.42f),
    Piece(0, 0.70f, 0.62f),
    Piece(1, 0.88f, 0.80f),
    Piece(1, 0.52f, 0.08f),
    Piece(0, 0.58f, 0.86f),
    Piece(1, 0.76f, 0.34f),
    Piece(1, 0.66f, 0.48f),
    Piece(0, 0.94f, 0.22f),
    Piece(1, 0.80f, 0.92f),
  )

  private const val QUIET_COUNT = 5
  private const val PIECE_DP = 12

  fun count(intense: Boolean): Int = if (intense) PIECES.size else QUIET_COUNT

  /** Image alpha, 0..255. */
  fun alpha(intense: Boolean): Int = if (intense) 255 else 110

  /**
   * Start and top offset of a piece in dp, kept inside the card; RTL mirrors it so the pattern
   * stays on the end side.
   */
  fun offset(piece: Piece, widthDp: Int, heightDp: Int, rtl: Boolean): Pair<Float, Float> {
    val x = if (rtl) 1f - piece.x else piece.x
    val maxX = (widthDp - PIECE_DP).coerceAtLeast(0).toFloat()
    val maxY = (heightDp - PIECE_DP).coerceAtLeast(0).toFloat()
    return (x * widthDp).coerceIn(0f, maxX) to (piece.y * heightDp).coerceIn(0f, maxY)
  }
}
