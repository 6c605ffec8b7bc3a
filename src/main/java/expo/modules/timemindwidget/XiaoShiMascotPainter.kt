/*
 * Paints the mascot on an Android Canvas in one of two body styles: a rounded mochi shape by
 * default, or the older classic round body. `draw` scales a square framing box from design units
 * to the requested pixel size, then hands off to the chosen style. Each style paints back to
 * front: shadow, hands and limbs, torso, then face. The torso painters call `drawWearables` and
 * the face painters call `drawEyewear`. Both read shapes, sizes and colors by string key from
 * `XiaoShiWearableGeometry`, and `svg` turns path strings into `Path` objects. No state is kept
 * between calls except constant tables, every call builds fresh `Paint` and `Path` objects, and
 * each transform is wrapped in save/restore so the caller's canvas matrix comes back unchanged.
 */
package expo.modules.timemindwidget

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.sin

/**
 * 小时钟吉祥物 —— 原生 Canvas 绘制：默认为大福造型，`isLegacyClassic` 时绘制旧版经典造型。
 *
 * 几何以设计坐标系给出，按变体取景框缩放到目标尺寸；配饰的几何与颜色取自 [XiaoShiWearableGeometry]。
 */
public object XiaoShiMascotPainter {

    /** 心情，各自对应一套姿态。 */
    public enum class Mood(public val pose: Pose) {
        /**
         * The four leading numbers are degrees. `hand` and `shortHand` rotate the mochi clock
         * hands about (60, 31), and `classicHand` rotates the classic single hand about (60, 34);
         * positive values turn clockwise on screen. `arms` works two ways. The mochi style only
         * checks it against 45, so HAPPY (80), ALERT (55) and EXCITED (95) get raised arms while
         * ANGRY (25) does not. The classic style uses it directly as the arm rotation angle.
         */
        IDLE(Pose(34f, -32f, 22f, 0f, Eyes.OPEN, Mouth.SMILE, brows = false)),
        HAPPY(Pose(24f, -24f, -8f, 80f, Eyes.HAPPY, Mouth.OPEN, brows = false)),
        THINKING(Pose(18f, -42f, 0f, 0f, Eyes.OPEN, Mouth.SMALL, brows = false, lookX = 2.2f, lookY = -2f)),
        SLEEPY(Pose(68f, -68f, 70f, -8f, Eyes.CLOSED, Mouth.SMALL, brows = false)),
        ALERT(Pose(14f, -14f, 0f, 55f, Eyes.ROUND, Mouth.GASP, brows = false)),
        /**
         * `angryBrows`, `tear` and `angerMark` default to false, so only SAD sets a tear and only
         * ANGRY sets the slanted brows and anger mark. `lookX`/`lookY` shift only the eye
         * positions, in design units.
         */
        CONCERNED(Pose(56f, -56f, -36f, 0f, Eyes.OPEN, Mouth.FROWN, brows = true, lookX = 0f, lookY = 1f)),
        EXCITED(Pose(20f, -20f, 12f, 95f, Eyes.STAR, Mouth.OPEN, brows = false)),
        SAD(Pose(72f, -72f, -62f, -8f, Eyes.OPEN, Mouth.FROWN, brows = true, lookX = 0f, lookY = 2f, tear = true)),
        ANGRY(Pose(18f, -18f, 0f, 25f, Eyes.OPEN, Mouth.FROWN, brows = true, angryBrows = true, angerMark = true)),
    }

    /** 眼型。 */
    public enum class Eyes { OPEN, HAPPY, CLOSED, ROUND, STAR }

    /** 嘴型。 */
    public enum class Mouth { SMILE, OPEN, SMALL, GASP, FROWN }

    /** 姿态：指针角度、手臂角度与五官参数。 */
    public data class Pose(
        val hand: Float,          // 分钟针角度
        val shortHand: Float,     // 时针角度
        val classicHand: Float,   // 旧版经典造型的单针角度
        val arms: Float,          // 胳膊抬起角度
        val eyes: Eyes,
        val mouth: Mouth,
        val brows: Boolean,       // 是否画眉毛
        val lookX: Float = 0f,
        val lookY: Float = 0f,
        val angryBrows: Boolean = false,
        val tear: Boolean = false,
        val angerMark: Boolean = false,
    )

    /** 变体。`minX`/`minY`/`size` 为该变体在设计坐标系中的取景框。 */
    public enum class Variant(public val minX: Float, public val minY: Float, public val size: Float) {
        /**
         * FULL frames x and y 0..120, which holds the whole figure, its ground shadow and the
         * sleepy Zzz. FACE frames x 14..106 and y 8..100. `draw` widens FACE to x 9..111 for the
         * classic style and keeps y starting at 8.
         */
        FULL(0f, 0f, 120f),
        FACE(14f, 8f, 92f);
    }

    /**
     * Draws one mascot so that its variant's square framing box fills a size×size area starting at
     * the canvas's current origin. Nothing is clipped, so shapes outside the box (for example arms
     * in FACE) can spill past it.
     */
    @Suppress("LongParameterList")
    public fun draw(
        canvas: Canvas,
        size: Float,
        mood: Mood,
        variant: Variant,
        colors: XiaoShiSkinColors,
        wearables: XiaoShiWearables,
        isLegacyClassic: Boolean = false,
    ) {
        val c = Colors(colors)
        val pose = mood.pose
        // The classic body spans x 16..104 with a 6-unit outline, wider than the mochi's 19..101.
        // Its FACE frame therefore starts further left and is 102 wide instead of 92, while minY
        // stays at the variant's value.
        val baseMinX = if (isLegacyClassic && variant == Variant.FACE) 9f else variant.minX
        val frameSize = if (isLegacyClassic && variant == Variant.FACE) 102f else variant.size

        // Scale comes before translate, so the translation is in design units. With FACE and size
        // 184: scale = 184 / 92 = 2, design x 14 lands at 0, and x 106 lands at 184.
        canvas.save()
        val scale = size / frameSize
        canvas.scale(scale, scale)
        canvas.translate(-baseMinX, -variant.minY)

        // The classic style also needs the raw `colors` for its shadow-opacity check. `c` carries
        // the same colors already converted to ARGB ints.
        if (isLegacyClassic) {
            drawLegacyClassic(canvas, pose, mood, variant, colors, c, wearables)
        } else {
            drawDaifukuMochi(canvas, pose, mood, variant, colors, c, wearables)
        }
        // Undoes both the scale and the translate, leaving the caller's matrix as it was before
        // the call.
        canvas.restore()
    }

    /** 圆形底上绘制脸部变体，四周各留 12% 边距。 */
    @Suppress("LongParameterList")
    public fun drawMoodFace(
        canvas: Canvas,
        size: Float,
        mood: Mood,
        circleColor: Int,
        colors: XiaoShiSkinColors,
        wearables: XiaoShiWearables,
        isLegacyClassic: Boolean = false,
    ) {
        // The disc fills the whole size×size box. With size 100 it is centred at (50, 50) with
        // radius 50.
        val half = size / 2f
        canvas.drawCircle(half, half, half, fill(circleColor))
        canvas.save()
        // A 12% inset on each side plus a 76% face box adds up to 100%. For size 100 the face is
        // drawn in the 76×76 square from (12, 12) to (88, 88).
        val offset = size * 0.12f
        canvas.translate(offset, offset)
        draw(canvas, size * 0.76f, mood, Variant.FACE, colors, wearables, isLegacyClassic)
        canvas.restore()
    }

    /**
     * Painter's order matters here. The clock hands are drawn before the torso, so the body covers
     * their bases at the pivot (60, 31), which is exactly the body path's top point. The face
     * comes last so it sits on top of the torso and wearables.
     */
    private fun drawDaifukuMochi(
        canvas: Canvas,
        pose: Pose,
        mood: Mood,
        variant: Variant,
        colors: XiaoShiSkinColors,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        // The ground shadow is drawn only for FULL, and only when the skin gives it a positive
        // opacity; otherwise no oval is painted.
        if (variant == Variant.FULL && colors.shadowOpacity > 0) {
            canvas.drawOval(RectF(30f, 109.4f, 90f, 116.6f), fill(c.shadow))
        }
        drawMochiClockHands(canvas, pose, c, wearables)
        if (variant == Variant.FULL) {
            // Arms are only drawn in FULL. This style uses two fixed arm shapes and switches
            // between them at 45 degrees rather than rotating them.
            drawMochiArms(canvas, raised = pose.arms >= 45f, c = c)
        }
        drawMochiTorso(canvas, c, wearables)
        drawMochiFace(canvas, pose, mood, variant, c, wearables)
    }

    private fun drawMochiClockHands(
        canvas: Canvas,
        pose: Pose,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        // Keeps the outline's RGB and replaces its alpha byte with 0xDC (220 of 255). For example,
        // an outline of 0xFF112233 becomes 0xDC112233, so the hour hand fills slightly translucent
        // in the outline color.
        val shortHandFill = (c.outline and 0x00FFFFFF) or 0xDC000000.toInt()
        val shortHand = Path().apply {
            moveTo(57.7f, 32f); lineTo(57.7f, 18f); lineTo(54.8f, 18f); lineTo(60f, 11f)
            lineTo(65.2f, 18f); lineTo(62.3f, 18f); lineTo(62.3f, 32f); close()
        }
        canvas.save()
        // The hour hand is drawn before the minute hand, so the longer minute hand overlaps it
        // where they cross. Both turn about (60, 31).
        canvas.rotate(pose.shortHand, 60f, 31f)
        canvas.drawPath(shortHand, fill(shortHandFill))
        canvas.drawPath(shortHand, line(c.outline, 2.6f))
        canvas.restore()

        val hand = Path().apply {
            moveTo(57.4f, 32f); lineTo(57.4f, 12f); lineTo(54.2f, 12f); lineTo(60f, 4f)
            lineTo(65.8f, 12f); lineTo(62.6f, 12f); lineTo(62.6f, 32f); close()
        }
        canvas.save()
        canvas.rotate(pose.hand, 60f, 31f)
        canvas.drawPath(hand, fill(c.knob))
        canvas.drawPath(hand, line(c.outline, 2.6f))
        // The star sits at (60, 5) near the minute hand's tip at (60, 4). It is drawn inside the
        // same rotation, so it follows the hand's angle.
        if (wearables.starAntenna) {
            val star = sparkle(60f, 5f, 5f)
            canvas.drawPath(star, fill(c.knob))
            canvas.drawPath(star, line(c.outline, 1.8f))
        }
        canvas.restore()
    }

    /**
     * Each arm is an open subpath of two cubics. Filling closes every subpath implicitly into a
     * mitten shape, and the outline stroke is then drawn over the fill.
     */
    private fun drawMochiArms(canvas: Canvas, raised: Boolean, c: Colors) {
        val arms = Path().apply {
            if (raised) {
                moveTo(22f, 70f); cubicTo(14f, 64f, 12f, 57f, 16f, 53f); cubicTo(20f, 50f, 25f, 55f, 27f, 62f)
                moveTo(98f, 70f); cubicTo(106f, 64f, 108f, 57f, 104f, 53f); cubicTo(100f, 50f, 95f, 55f, 93f, 62f)
            } else {
                moveTo(21f, 71f); cubicTo(13f, 75f, 12f, 82f, 17f, 85f); cubicTo(21f, 87f, 25f, 82f, 26f, 78f)
                moveTo(99f, 71f); cubicTo(107f, 75f, 108f, 82f, 103f, 85f); cubicTo(99f, 87f, 95f, 82f, 94f, 78f)
            }
        }
        canvas.drawPath(arms, fill(c.body))
        canvas.drawPath(arms, line(c.outline, 3.2f))
    }

    /**
     * The body is mirror-symmetric about x = 60: a dome from the top point (60, 31) down to two
     * small foot bumps reaching y 109, centred near x 50.5 and 69.5.
     */
    private fun mochiBodyPath(): Path = Path().apply {
        moveTo(60f, 31f)
        cubicTo(85f, 31f, 101f, 46f, 101f, 68f)
        cubicTo(101f, 86f, 90f, 98f, 75f, 101f)
        cubicTo(76f, 105.5f, 73.5f, 109f, 69.5f, 109f)
        cubicTo(65.5f, 109f, 63.5f, 105.5f, 63.5f, 101.5f)
        cubicTo(61.2f, 102f, 58.8f, 102f, 56.5f, 101.5f)
        cubicTo(56.5f, 105.5f, 54.5f, 109f, 50.5f, 109f)
        cubicTo(46.5f, 109f, 44f, 105.5f, 45f, 101f)
        cubicTo(30f, 98f, 19f, 86f, 19f, 68f)
        cubicTo(19f, 46f, 35f, 31f, 60f, 31f)
        close()
    }

    private fun drawMochiTorso(canvas: Canvas, c: Colors, wearables: XiaoShiWearables) {
        val body = mochiBodyPath()
        // The gradient runs from y 34 to 106. Its stops keep the plain body color for the first
        // 35% (down to about y 59.2), then shade to `bodyShade`. Points below 106, such as the
        // feet down to 109, clamp to `bodyShade`.
        canvas.drawPath(
            body,
            gradient(
                LinearGradient(
                    0f, 34f, 0f, 106f,
                    intArrayOf(c.body, c.body, c.bodyShade), floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP,
                ),
            ),
        )
        canvas.drawPath(body, line(c.outline, 3.4f))
        // The gloss is an open quadratic stroke on the upper left of the body, drawn only when its
        // opacity is above zero.
        if (c.hasGloss) {
            val gloss = Path().apply { moveTo(27f, 63f); quadTo(28f, 48f, 43f, 42f) }
            canvas.drawPath(gloss, line(c.gloss, 3.2f))
        }
        // Wearables are drawn after the body fill and gloss but before the cheeks, so cheek blush
        // paints over any accessory that reaches the cheek area.
        drawWearables(canvas, outlineColor = c.outline, bodyColor = c.body, wearables = wearables)
        if (c.hasCheeks) {
            canvas.drawOval(RectF(33.8f, 60.7f, 46.2f, 68.3f), fill(c.cheek))
            canvas.drawOval(RectF(73.8f, 60.7f, 86.2f, 68.3f), fill(c.cheek))
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun drawMochiFace(
        canvas: Canvas,
        pose: Pose,
        mood: Mood,
        variant: Variant,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        // The mouth comes first among the face parts. The OPEN shape is a cubic closed by a
        // straight top edge. It is filled and then stroked in the same color to round its corners,
        // and the tongue oval sits inside its lower part.
        when (pose.mouth) {
            Mouth.OPEN -> {
                val mouth = Path().apply {
                    moveTo(55f, 63f); cubicTo(55.8f, 70.5f, 64.2f, 70.5f, 65f, 63f); close()
                }
                canvas.drawPath(mouth, fill(c.feature))
                canvas.drawPath(mouth, line(c.feature, 2.0f))
                canvas.drawOval(RectF(57f, 65.8f, 63f, 68.6f), fill(c.tongue))
            }
            Mouth.GASP -> canvas.drawOval(RectF(56.9f, 62f, 63.1f, 70f), fill(c.feature))
            Mouth.SMALL -> canvas.drawOval(RectF(57.9f, 63.1f, 62.1f, 67.3f), line(c.feature, 3.5f))
            Mouth.SMILE -> {
                val smile = Path().apply { moveTo(55.5f, 63.5f); quadTo(60f, 67.5f, 64.5f, 63.5f) }
                canvas.drawPath(smile, line(c.feature, 4.5f))
            }
            Mouth.FROWN -> {
                val frown = Path().apply { moveTo(55.5f, 67f); quadTo(60f, 63f, 64.5f, 67f) }
                canvas.drawPath(frown, line(c.feature, 4.5f))
            }
        }
        // `angryBrows` is only read when `brows` is true. Angry brows slope down toward the nose,
        // while the plain ones slope down toward the outer ends.
        if (pose.brows) {
            val brows = Path().apply {
                if (pose.angryBrows) {
                    moveTo(42.5f, 48.5f); lineTo(52.5f, 52f); moveTo(67.5f, 52f); lineTo(77.5f, 48.5f)
                } else {
                    moveTo(43f, 50.5f); lineTo(52f, 48.5f); moveTo(68f, 48.5f); lineTo(77f, 50.5f)
                }
            }
            canvas.drawPath(brows, line(c.feature, 3.5f))
        }

        val lookX = pose.lookX
        val lookY = pose.lookY
        // Every eye style is placed at the `MOCHI_EYES` centres shifted by `lookX`/`lookY`, so
        // THINKING's (2.2, -2) moves both eyes right and up together with their highlights.
        when (pose.eyes) {
            Eyes.OPEN, Eyes.ROUND -> {
                // ROUND only enlarges the pupil from 3.8 to 4.8 and moves the soft lower highlight
                // further left. The upper highlight is the same for both.
                val radius = if (pose.eyes == Eyes.ROUND) 4.8f else 3.8f
                MOCHI_EYES.forEach { eye ->
                    val ex = eye[0] + lookX
                    val ey = eye[1] + lookY
                    canvas.drawOval(circle(ex, ey, radius), fill(c.feature))
                    canvas.drawOval(circle(ex + 1.1f, ey - 1.2f, 1.2f), fill(c.highlight))
                    canvas.drawOval(
                        circle(ex + if (pose.eyes == Eyes.ROUND) -1.5f else -1.1f, ey + 1.4f, 0.7f),
                        fill(c.highlightSoft),
                    )
                }
            }
            // Both eyes are added to a single path and stroked in one call. HAPPY puts the control
            // point 5.5 above the centre, giving an upward ∩ arc, and CLOSED puts it 4 below,
            // giving a ∪.
            Eyes.HAPPY, Eyes.CLOSED -> {
                val arcs = Path()
                MOCHI_EYES.forEach { eye ->
                    val ex = eye[0] + lookX
                    val ey = eye[1] + lookY
                    if (pose.eyes == Eyes.HAPPY) {
                        arcs.moveTo(ex - 4.5f, ey + 1f); arcs.quadTo(ex, ey - 5.5f, ex + 4.5f, ey + 1f)
                    } else {
                        arcs.moveTo(ex - 4f, ey - 0.5f); arcs.quadTo(ex, ey + 4f, ex + 4f, ey - 0.5f)
                    }
                }
                canvas.drawPath(arcs, line(c.feature, 4.5f))
            }
            // `dy = 0` centres the star on the eye point. The star is filled and also stroked
            // thinly in the same color, which softens its pinched points.
            Eyes.STAR -> {
                MOCHI_EYES.forEach { eye ->
                    val ex = eye[0] + lookX
                    val ey = eye[1] + lookY
                    val star = starEye(ex, ey, 5.6f, dy = 0f)
                    canvas.drawPath(star, fill(c.feature))
                    canvas.drawPath(star, line(c.feature, 1.2f))
                    canvas.drawOval(circle(ex + 1.1f, ey - 1.6f, 1.0f), fill(c.highlight))
                }
            }
        }

        // Eyewear is drawn after the eyes, so the translucent round lenses tint them. Any value
        // other than the two known names, including null, draws nothing.
        drawEyewear(canvas, wearables.eyewearAccessory)
        // The tear has a fixed position under the left eye and does not follow `lookX`/`lookY`.
        // Its outline uses the body outline color, not the feature color.
        if (pose.tear) {
            val tear = Path().apply {
                moveTo(45f, 63.5f); cubicTo(43.2f, 66.5f, 42.6f, 68.2f, 42.6f, 69.5f)
                cubicTo(42.6f, 70.8f, 43.7f, 71.9f, 45f, 71.9f); cubicTo(46.3f, 71.9f, 47.4f, 70.8f, 47.4f, 69.5f)
                cubicTo(47.4f, 68.2f, 46.8f, 66.5f, 45f, 63.5f); close()
            }
            canvas.drawPath(tear, fill(c.tear))
            canvas.drawPath(tear, line(c.outline, 1.4f))
            canvas.drawOval(circle(44.2f, 68.8f, 0.8f), fill(GLINT))
        }
        // Four quarter-curves form the bracket-like corners of an anger mark around roughly (87.5,
        // 43.75), to the upper right of the face.
        if (pose.angerMark) {
            val mark = Path().apply {
                moveTo(84f, 42f); quadTo(86.5f, 42f, 86.5f, 39.5f); moveTo(91f, 42f); quadTo(88.5f, 42f, 88.5f, 39.5f)
                moveTo(84f, 45.5f); quadTo(86.5f, 45.5f, 86.5f, 48f); moveTo(91f, 45.5f); quadTo(88.5f, 45.5f, 88.5f, 48f)
            }
            canvas.drawPath(mark, line(c.anger, 2.6f))
        }
        // Zzz appears only in the full figure for SLEEPY; FACE leaves it out.
        if (variant == Variant.FULL && mood == Mood.SLEEPY) {
            drawZzz(canvas, c)
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun drawLegacyClassic(
        canvas: Canvas,
        pose: Pose,
        mood: Mood,
        variant: Variant,
        colors: XiaoShiSkinColors,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        // In the classic style, the ground shadow and the two hip ovals exist only in FULL. The
        // hips are drawn before the body so the torso hides their upper halves.
        if (variant == Variant.FULL) {
            if (colors.shadowOpacity > 0) {
                canvas.drawOval(RectF(30f, 109.4f, 90f, 116.6f), fill(c.shadow))
            }
            listOf(46f, 74f).forEach { hipX ->
                val hip = RectF(hipX - 8.5f, 100.5f, hipX + 8.5f, 111.5f)
                canvas.drawOval(hip, fill(c.bodyShade))
                canvas.drawOval(hip, line(c.outline, 4.5f))
            }
        }

        // Limbs come before the torso, so the body covers the base of the hand line and the arm
        // roots.
        drawClassicLimbs(canvas, pose, variant, c, wearables)
        drawClassicTorso(canvas, c, wearables)
        drawClassicFace(canvas, pose, mood, variant, c, wearables)
    }

    private fun drawClassicLimbs(
        canvas: Canvas,
        pose: Pose,
        variant: Variant,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        canvas.save()
        // The single hand is a line from the pivot (60, 34) up to (60, 17), rotated by
        // `classicHand`. The torso later paints a knob over the pivot, hiding the line's round
        // base.
        canvas.rotate(pose.classicHand, 60f, 34f)
        canvas.drawLine(60f, 34f, 60f, 17f, line(c.outline, 6f))
        // The star antenna replaces the round knob at the hand's tip. Without it, a knob with a
        // small glint is drawn at (60, 15).
        if (wearables.starAntenna) {
            val star = sparkle(60f, 15f, 7.4f)
            canvas.drawPath(star, fill(c.knob))
            canvas.drawPath(star, line(c.outline, 2.4f))
        } else {
            canvas.drawOval(circle(60f, 15f, 5f), fill(c.knob))
            canvas.drawOval(circle(60f, 15f, 5f), line(c.outline, 3f))
            canvas.drawOval(circle(58.4f, 13.4f, 1.4f), fill(GLINT))
        }
        canvas.restore()

        // These arms are true rotations: the left arm turns by `arms` about (18, 76) and the right
        // by `-arms` about (102, 76), so the pair stays mirrored. HAPPY's 80 swings both up, and
        // SLEEPY's -8 lowers them slightly.
        if (variant == Variant.FULL) {
            listOf(true, false).forEach { left ->
                val shoulderX = if (left) 18f else 102f
                val handX = if (left) 9f else 111f
                canvas.save()
                canvas.rotate(if (left) pose.arms else -pose.arms, shoulderX, 76f)
                canvas.drawLine(shoulderX, 76f, handX, 82.5f, line(c.outline, 6f))
                canvas.restore()
            }
        }
    }

    /**
     * A plain ellipse-like loop through (60, 34), (104, 72), (60, 106) and (16, 72). Unlike the
     * mochi body, it has no feet.
     */
    private fun classicBodyPath(): Path = Path().apply {
        moveTo(60f, 34f)
        cubicTo(86f, 34f, 104f, 50f, 104f, 72f)
        cubicTo(104f, 94f, 86f, 106f, 60f, 106f)
        cubicTo(34f, 106f, 16f, 94f, 16f, 72f)
        cubicTo(16f, 50f, 34f, 34f, 60f, 34f)
        close()
    }

    private fun drawClassicTorso(canvas: Canvas, c: Colors, wearables: XiaoShiWearables) {
        val body = classicBodyPath()
        canvas.drawPath(
            body,
            gradient(
                LinearGradient(
                    0f, 34f, 0f, 106f,
                    intArrayOf(c.body, c.body, c.bodyShade), floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP,
                ),
            ),
        )
        // The classic outline is 6 units wide against the mochi's 3.4, and its gloss below is 4
        // against 3.2. The gloss path and the body gradient span are the same as the mochi's.
        canvas.drawPath(body, line(c.outline, 6f))
        if (c.hasGloss) {
            val gloss = Path().apply { moveTo(27f, 63f); quadTo(28f, 48f, 43f, 42f) }
            canvas.drawPath(gloss, line(c.gloss, 4f))
        }
        drawWearables(canvas, outlineColor = c.outline, bodyColor = c.body, wearables = wearables)
        // The pivot knob is painted after the body and wearables, so it stays visible on top of
        // any accessory at the crown.
        canvas.drawOval(circle(60f, 34f, 6.5f), fill(c.knob))
        canvas.drawOval(circle(60f, 34f, 6.5f), line(c.outline, 3f))
        canvas.drawOval(circle(58.3f, 32.3f, 1.6f), fill(GLINT))
        // Classic cheeks sit lower and further out than the mochi ones, matching this body's lower
        // face.
        if (c.hasCheeks) {
            canvas.drawOval(RectF(27f, 80.4f, 39f, 87.6f), fill(c.cheek))
            canvas.drawOval(RectF(81f, 80.4f, 93f, 87.6f), fill(c.cheek))
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun drawClassicFace(
        canvas: Canvas,
        pose: Pose,
        mood: Mood,
        variant: Variant,
        c: Colors,
        wearables: XiaoShiWearables,
    ) {
        // Mouth shapes follow the mochi ones but are larger and about 20 units lower, to fit the
        // classic face centred around y 71 to 90.
        when (pose.mouth) {
            Mouth.OPEN -> {
                val mouth = Path().apply {
                    moveTo(51f, 83f); cubicTo(52f, 94.5f, 68f, 94.5f, 69f, 83f); close()
                }
                canvas.drawPath(mouth, fill(c.feature))
                canvas.drawPath(mouth, line(c.feature, 2f))
                canvas.drawOval(RectF(55.4f, 87.2f, 64.6f, 91.4f), fill(c.tongue))
            }
            Mouth.GASP -> canvas.drawOval(RectF(56f, 83f, 64f, 93f), fill(c.feature))
            Mouth.SMALL -> canvas.drawOval(RectF(58.4f, 84.4f, 63.6f, 89.6f), line(c.feature, 3.5f))
            Mouth.SMILE -> {
                val smile = Path().apply { moveTo(53f, 85f); quadTo(60f, 91f, 67f, 85f) }
                canvas.drawPath(smile, line(c.feature, 4.5f))
            }
            Mouth.FROWN -> {
                val frown = Path().apply { moveTo(53f, 89f); quadTo(60f, 83.5f, 67f, 89f) }
                canvas.drawPath(frown, line(c.feature, 4.5f))
            }
        }
        if (pose.brows) {
            val brows = Path().apply {
                if (pose.angryBrows) {
                    moveTo(37f, 55.5f); lineTo(50f, 61f); moveTo(70f, 61f); lineTo(83f, 55.5f)
                } else {
                    moveTo(38f, 60f); lineTo(50f, 56.5f); moveTo(70f, 56.5f); lineTo(82f, 60f)
                }
            }
            canvas.drawPath(brows, line(c.feature, 3.5f))
        }

        val lookX = pose.lookX
        val lookY = pose.lookY
        // Classic OPEN eyes are 8×13 rounded rectangles with a corner radius of 4. ROUND eyes are
        // 11-wide ovals that end higher (at ey + 4.5), and each kind places its soft lower
        // highlight differently.
        when (pose.eyes) {
            Eyes.OPEN, Eyes.ROUND -> {
                CLASSIC_EYES.forEach { eye ->
                    val ex = eye[0] + lookX
                    val ey = eye[1] + lookY
                    if (pose.eyes == Eyes.OPEN) {
                        canvas.drawRoundRect(RectF(ex - 4f, ey - 6.5f, ex + 4f, ey + 6.5f), 4f, 4f, fill(c.feature))
                    } else {
                        canvas.drawOval(RectF(ex - 5.5f, ey - 6.5f, ex + 5.5f, ey + 4.5f), fill(c.feature))
                    }
                    canvas.drawOval(circle(ex + 1.6f, ey - 3.2f, 1.8f), fill(c.highlight))
                    canvas.drawOval(
                        circle(ex + if (pose.eyes == Eyes.ROUND) -1.8f else -1.3f, ey + if (pose.eyes == Eyes.ROUND) 1.4f else 3.4f, 0.9f),
                        fill(c.highlightSoft),
                    )
                }
            }
            Eyes.HAPPY, Eyes.CLOSED -> {
                val arcs = Path()
                CLASSIC_EYES.forEach { eye ->
                    val ex = eye[0] + lookX
                    val ey = eye[1] + lookY
                    if (pose.eyes == Eyes.HAPPY) {
                        arcs.moveTo(ex - 5f, ey + 2f); arcs.quadTo(ex, ey - 7f, ex + 5f, ey + 2f)
                    } else {
                        arcs.moveTo(ex - 5f, ey - 1f); arcs.quadTo(ex, ey + 5f, ex + 5f, ey - 1f)
                    }
                }
                canvas.drawPath(arcs, line(c.feature, 4.5f))
            }
            // `dy = -1` lifts the star one unit above the eye point. Its highlight is placed from
            // the unshifted eye centre.
            Eyes.STAR -> {
                CLASSIC_EYES.forEach { eye ->
                    val star = starEye(eye[0] + lookX, eye[1] + lookY, 7f, dy = -1f)
                    canvas.drawPath(star, fill(c.feature))
                    canvas.drawPath(star, line(c.feature, 1.2f))
                    canvas.drawOval(circle(eye[0] + 1.4f, eye[1] - 2.6f, 1.2f), fill(c.highlight))
                }
            }
        }

        drawEyewear(canvas, wearables.eyewearAccessory)
        // As in the mochi face, the tear is fixed under the left eye and outlined in the outline
        // color with a glint.
        if (pose.tear) {
            val tear = Path().apply {
                moveTo(41.5f, 79f); cubicTo(39.4f, 82.6f, 38.6f, 84.6f, 38.6f, 86.1f)
                cubicTo(38.6f, 87.7f, 39.9f, 89f, 41.5f, 89f); cubicTo(43.1f, 89f, 44.4f, 87.7f, 44.4f, 86.1f)
                cubicTo(44.4f, 84.6f, 43.6f, 82.6f, 41.5f, 79f); close()
            }
            canvas.drawPath(tear, fill(c.tear))
            canvas.drawPath(tear, line(c.outline, 1.4f))
            canvas.drawOval(circle(40.6f, 85.4f, 0.9f), fill(GLINT))
        }
        if (pose.angerMark) {
            val mark = Path().apply {
                moveTo(86f, 42f); quadTo(89f, 42f, 89f, 39f); moveTo(94f, 42f); quadTo(91f, 42f, 91f, 39f)
                moveTo(86f, 46f); quadTo(89f, 46f, 89f, 49f); moveTo(94f, 46f); quadTo(91f, 46f, 91f, 49f)
            }
            canvas.drawPath(mark, line(c.anger, 2.6f))
        }
        if (variant == Variant.FULL && mood == Mood.SLEEPY) {
            drawZzz(canvas, c)
        }
    }

    /**
     * Two Z shapes, the second smaller and further up and right, each a single stroked polyline.
     */
    private fun drawZzz(canvas: Canvas, c: Colors) {
        val zzz = Path().apply {
            moveTo(84f, 22f); lineTo(92f, 22f); lineTo(84f, 30f); lineTo(92f, 30f)
            moveTo(96f, 10f); lineTo(102f, 10f); lineTo(96f, 16f); lineTo(102f, 16f)
        }
        val zPaint = line(c.outline, 2.6f)
        // Scales the paint's existing alpha by 0.7. With a fully opaque outline, 255 becomes 178,
        // so the Zzz reads lighter than the outlines.
        zPaint.alpha = (zPaint.alpha * 0.7f).toInt()
        canvas.drawPath(zzz, zPaint)
    }

    // ── 颜色与画笔 ──

    private class Colors(colors: XiaoShiSkinColors) {
        /**
         * Converts every skin color once per draw call. The paired opacities are passed into
         * `xiaoShiArgb` so gloss, shadow and cheek already carry their alpha.
         */
        val outline = xiaoShiArgb(colors.outline)
        val body = xiaoShiArgb(colors.body)
        val bodyShade = xiaoShiArgb(colors.bodyShade)
        val gloss = xiaoShiArgb(colors.gloss, colors.glossOpacity)
        val shadow = xiaoShiArgb(colors.shadow, colors.shadowOpacity)
        val tongue = xiaoShiArgb(colors.tongue)
        val feature = xiaoShiArgb(colors.feature)
        val highlight = xiaoShiArgb(colors.highlight)
        /**
         * Reuses the highlight color at 0.8 opacity for the small secondary eye glints.
         */
        val highlightSoft = xiaoShiArgb(colors.highlight, 0.8)
        val cheek = xiaoShiArgb(colors.cheek, colors.cheekOpacity)
        val knob = xiaoShiArgb(colors.knob)
        val tear = xiaoShiArgb(colors.tear)
        val anger = xiaoShiArgb(colors.anger)
        /**
         * These flags decide whether gloss and cheeks are drawn at all. A zero opacity skips the
         * shape instead of painting it invisibly.
         */
        val hasGloss: Boolean = colors.glossOpacity > 0.0
        val hasCheeks: Boolean = colors.cheekOpacity > 0.0
    }

    /**
     * Builds a new anti-aliased fill paint on every call, so callers can change a returned paint,
     * as `drawZzz` does with alpha, without affecting other shapes.
     */
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }

    /**
     * When a shader is set, Android uses the shader's colors and only the paint's alpha. A fully
     * opaque base therefore keeps the gradient from being faded.
     */
    private fun gradient(shader: Shader) = fill(OPAQUE).apply { this.shader = shader }

    /**
     * Rounded caps and joins for every face and body stroke. `stroke` defaults to butt caps and
     * miter joins unless a wearable asks otherwise.
     */
    private fun line(color: Int, width: Float): Paint =
        stroke(color, width, Paint.Cap.ROUND, Paint.Join.ROUND)

    private fun stroke(
        color: Int,
        width: Float,
        cap: Paint.Cap = Paint.Cap.BUTT,
        join: Paint.Join = Paint.Join.MITER,
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = width
        this.strokeCap = cap
        this.strokeJoin = join
        this.color = color
    }

    /**
     * Turns a centre and radius into the bounding box that `drawOval` expects. For example,
     * circle(60, 15, 5) gives the box from (55, 10) to (65, 20).
     */
    private fun circle(x: Float, y: Float, r: Float) = RectF(x - r, y - r, x + r, y + r)

    /**
     * Four-point star: each quadratic runs from one tip to the next with its control point pulled
     * toward the centre by `dip`. With r = 5.6, dip = 1.568, so the tips lie 5.6 out while the
     * sides bow in. `dy` only shifts the centre vertically.
     */
    private fun starEye(x: Float, y: Float, r: Float, dy: Float): Path {
        val dip = r * 0.28f
        val cy = y + dy
        return Path().apply {
            moveTo(x, cy - r)
            quadTo(x + dip, cy - dip, x + r, cy)
            quadTo(x + dip, cy + dip, x, cy + r)
            quadTo(x - dip, cy + dip, x - r, cy)
            quadTo(x - dip, cy - dip, x, cy - r)
            close()
        }
    }

    /**
     * Same four-point construction as `starEye`, with a slightly sharper pinch (0.26 r) and no
     * vertical offset. It is used for antennae, nightcap stars and the pompom.
     */
    private fun sparkle(x: Float, y: Float, r: Float): Path {
        val pinch = r * 0.26f
        return Path().apply {
            moveTo(x, y - r)
            quadTo(x + pinch, y - pinch, x + r, y)
            quadTo(x + pinch, y + pinch, x, y + r)
            quadTo(x - pinch, y + pinch, x - r, y)
            quadTo(x - pinch, y - pinch, x, y - r)
            close()
        }
    }

    /** 几何表中的 SVG path 数据 → Android [Path]（支持 M/L/H/V/C/Q/Z 绝对命令）。 */
    private fun svg(key: String): Path {
        // `lx`/`ly` track the current point because Android `Path` has no horizontal or vertical
        // line command. `H` keeps the last y and `V` keeps the last x, and every other command
        // updates both.
        val path = Path()
        var lx = 0f
        var ly = 0f
        // Each command is assumed to carry the argument count its letter needs (2 for M/L, 1 for
        // H/V, 6 for C, 4 for Q). Any other command letter matches no branch and is skipped.
        for (cmd in XiaoShiSvgPath.parse(XiaoShiWearableGeometry.string(key))) {
            val a = cmd.args
            when (cmd.type) {
                'M', 'L' -> {
                    if (cmd.type == 'M') path.moveTo(a[0], a[1]) else path.lineTo(a[0], a[1])
                    lx = a[0]; ly = a[1]
                }
                'H' -> { path.lineTo(a[0], ly); lx = a[0] }
                'V' -> { path.lineTo(lx, a[0]); ly = a[0] }
                'C' -> {
                    path.cubicTo(a[0], a[1], a[2], a[3], a[4], a[5])
                    lx = a[4]; ly = a[5]
                }
                'Q' -> {
                    path.quadTo(a[0], a[1], a[2], a[3])
                    lx = a[2]; ly = a[3]
                }
                'Z' -> path.close()
            }
        }
        // A new `Path` is parsed on every call, so a key drawn twice (fill then stroke) is parsed
        // twice.
        return path
    }

    /**
     * Shortcuts into the geometry table. `color` applies the given opacity, fully opaque by
     * default.
     */
    private fun num(key: String) = XiaoShiWearableGeometry.number(key)

    private fun color(key: String, opacity: Double = 1.0) =
        XiaoShiWearableGeometry.color(key, opacity)

    /** 有 tint 覆盖色时用之，否则取几何表中的默认色。 */
    private fun tintOr(hex: String?, fallbackKey: String): Int =
        hex?.let { xiaoShiArgb(it) } ?: color(fallbackKey)

    /**
     * Reads `prefix.x`, `prefix.y` and `prefix.r`. For example, "crown.gems.0" reads
     * "crown.gems.0.x", "crown.gems.0.y" and "crown.gems.0.r". `rOverride`, when given, replaces
     * the radius and skips the `.r` lookup.
     */
    private fun circleAt(prefix: String, rOverride: Float? = null) =
        circle(num("$prefix.x"), num("$prefix.y"), rOverride ?: num("$prefix.r"))

    /**
     * Three independent slots are drawn in a fixed order: head accessory, then wearable, then neck
     * accessory. A later slot paints over an earlier one where they overlap, and a null or
     * unrecognised name in any slot draws nothing. Both body styles share these geometry keys, so
     * accessories keep the same design coordinates on either body.
     */
    private fun drawWearables(
        canvas: Canvas,
        outlineColor: Int,
        bodyColor: Int,
        wearables: XiaoShiWearables,
    ) {
        wearables.headAccessory?.let { head ->
            when (head) {
                "chefHat" -> {
                    canvas.drawPath(svg("chefHat.puff"), fill(color("chefHat.color")))
                    canvas.drawPath(svg("chefHat.puff"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                    canvas.drawPath(svg("chefHat.band"), fill(color("chefHat.bandColor")))
                    canvas.drawPath(svg("chefHat.band"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                    canvas.drawPath(svg("chefHat.pleatLeft"), stroke(outlineColor, 1.6f, cap = Paint.Cap.ROUND))
                    canvas.drawPath(svg("chefHat.pleatRight"), stroke(outlineColor, 1.6f, cap = Paint.Cap.ROUND))
                }
                "detectiveHat" -> {
                    canvas.drawPath(svg("detectiveHat.crown"), fill(color("detectiveHat.color")))
                    canvas.drawPath(svg("detectiveHat.crown"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                    canvas.drawPath(svg("detectiveHat.band"), stroke(color("detectiveHat.bandColor"), 3.0f, cap = Paint.Cap.ROUND))
                    canvas.drawPath(svg("detectiveHat.brim"), fill(color("detectiveHat.brimColor")))
                    canvas.drawPath(svg("detectiveHat.brim"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                }
                "bunnyEars" -> {
                    for (side in listOf("left", "right")) {
                        canvas.drawPath(svg("bunnyEars.${side}Outer"), fill(color("bunnyEars.outerColor")))
                        canvas.drawPath(svg("bunnyEars.${side}Outer"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                        canvas.drawPath(svg("bunnyEars.${side}Inner"), fill(color("bunnyEars.innerColor")))
                    }
                }
                "santaHat" -> drawSantaHat(canvas, outlineColor)
            }
        }

        // 配饰若带 tint，则用 tint 色覆盖默认色（只换色不换形）。
        val tint = wearables.tint
        // Only beret, sakuraClip, nightcap and bow consult the tint. The other wearables always
        // use their geometry-table colors.
        val wearable = wearables.wearable
        if (wearable != null) {
            when (wearable) {
                "beret" -> {
                    val beretColor = tintOr(tint?.color, "beret.color")
                    canvas.drawPath(svg("beret.stem"), stroke(outlineColor, 3.0f, cap = Paint.Cap.ROUND))
                    canvas.drawPath(svg("beret.cap"), fill(beretColor))
                    canvas.drawPath(svg("beret.cap"), stroke(outlineColor, 2.4f, join = Paint.Join.ROUND))
                    // The beret stem is drawn first so the cap covers its base, and a translucent
                    // white shine stroke goes on last.
                    canvas.drawPath(svg("beret.shine"), stroke(xiaoShiArgb("#FFFFFF", 0.35), 2.0f, cap = Paint.Cap.ROUND))
                }
                "sakuraClip" -> {
                    val sakuraColor = tintOr(tint?.color, "sakuraClip.color")
                    val sakuraCenterColor = tintOr(tint?.center, "sakuraClip.center")
                    val offset = num("sakuraClip.petal.offset")
                    val rx = num("sakuraClip.petal.rx")
                    val ry = num("sakuraClip.petal.ry")
                    // Five petals spaced 72 degrees apart. Subtracting 90 puts the first one
                    // straight above the centre: for 0, rad is -90°, giving cx = x and cy = y -
                    // offset; for 72, rad is -18°, placing the petal upper right.
                    for (deg in listOf(0f, 72f, 144f, 216f, 288f)) {
                        val rad = Math.toRadians((deg - 90).toDouble())
                        val cx = num("sakuraClip.x") + cos(rad).toFloat() * offset
                        val cy = num("sakuraClip.y") + sin(rad).toFloat() * offset
                        canvas.save()
                        // Each petal oval is rotated about its own centre by its angle, so its
                        // long radius points outward from the flower centre.
                        canvas.rotate(deg, cx, cy)
                        val petal = RectF(cx - rx, cy - ry, cx + rx, cy + ry)
                        canvas.drawOval(petal, fill(sakuraColor))
                        canvas.drawOval(petal, stroke(outlineColor, 1.6f))
                        canvas.restore()
                    }
                    // The centre dot always has radius 2.2, so the table's `sakuraClip.r` is never
                    // read here.
                    canvas.drawOval(circleAt("sakuraClip", rOverride = 2.2f), fill(sakuraCenterColor))
                    canvas.drawOval(circleAt("sakuraClip", rOverride = 2.2f), stroke(outlineColor, 1.2f))
                }
                "crown" -> {
                    // The crown fill shades vertically from gold light at y 20 to gold shade at y
                    // 40 in design units. The crown path is parsed once and reused for the
                    // outline.
                    val crown = svg("crown.path")
                    canvas.drawPath(
                        crown,
                        gradient(
                            LinearGradient(
                                0f, 20f, 0f, 40f,
                                color("prop.goldLight"), color("prop.goldShade"), Shader.TileMode.CLAMP,
                            ),
                        ),
                    )
                    canvas.drawPath(crown, stroke(outlineColor, 2.4f, join = Paint.Join.ROUND))
                    canvas.drawPath(svg("crown.band"), stroke(xiaoShiArgb("#FFFFFF", 0.55), 1.6f, cap = Paint.Cap.ROUND))
                    // Gem i reads its circle from `crown.gems.i`. Gem 0 uses the heart color and
                    // gems 1 and 2 use mint light.
                    listOf("prop.heart", "prop.mintLight", "prop.mintLight").forEachIndexed { i, fillKey ->
                        val gem = circleAt("crown.gems.$i")
                        canvas.drawOval(gem, fill(color(fillKey)))
                        canvas.drawOval(gem, stroke(outlineColor, 1.2f))
                    }
                }
                "coffeeBean" -> {
                    val cx = num("coffeeBean.cx")
                    val cy = num("coffeeBean.cy")
                    val rx = num("coffeeBean.rx")
                    val ry = num("coffeeBean.ry")
                    canvas.save()
                    // The bean and its crease are tilted 18 degrees counter-clockwise about the
                    // bean centre together, because both are drawn before the restore.
                    canvas.rotate(-18f, cx, cy)
                    val bean = RectF(cx - rx, cy - ry, cx + rx, cy + ry)
                    canvas.drawOval(bean, fill(color("coffeeBean.color")))
                    canvas.drawOval(bean, stroke(outlineColor, 2.0f))
                    canvas.drawPath(svg("coffeeBean.crease"), stroke(outlineColor, 1.6f, cap = Paint.Cap.ROUND))
                    canvas.restore()
                }
                "blueberryPair" -> {
                    canvas.drawPath(svg("blueberryPair.leaf"), fill(color("blueberryPair.leafColor")))
                    canvas.drawPath(svg("blueberryPair.leaf"), stroke(outlineColor, 1.8f, join = Paint.Join.ROUND))
                    // Each berry gets a small white glint offset 1.3 up and left of its centre,
                    // drawn last so it sits on the outline.
                    for (i in 0 until 2) {
                        val bx = num("blueberryPair.berries.$i.x")
                        val by = num("blueberryPair.berries.$i.y")
                        canvas.drawOval(circleAt("blueberryPair.berries.$i"), fill(color("blueberryPair.color")))
                        canvas.drawOval(circleAt("blueberryPair.berries.$i"), stroke(outlineColor, 1.8f))
                        canvas.drawOval(circle(bx - 1.3f, by - 1.3f, 1.1f), fill(xiaoShiArgb("#FFFFFF", 0.75)))
                    }
                }
                "antlers" -> {
                    // All ear shapes are drawn before the antlers so the antlers overlap the ears.
                    // The outer ear uses the skin's body color, so it matches either body.
                    for (side in listOf("left", "right")) {
                        canvas.drawPath(svg("antlers.ears.$side.outer"), fill(bodyColor))
                        canvas.drawPath(svg("antlers.ears.$side.outer"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
                        canvas.drawPath(svg("antlers.ears.$side.inner"), fill(color("antlers.innerEar")))
                    }
                    val antlerWidth = num("antlers.width")
                    for (side in listOf("left", "right")) {
                        // Stroking in the outline color 3.4 wider and then in the antler color on
                        // top leaves a 1.7-unit border on each side. With width 4, the lines are
                        // 7.4 then 4.
                        canvas.drawPath(svg("antlers.$side"), stroke(outlineColor, antlerWidth + 3.4f, cap = Paint.Cap.ROUND, join = Paint.Join.ROUND))
                        canvas.drawPath(svg("antlers.$side"), stroke(color("antlers.color"), antlerWidth, cap = Paint.Cap.ROUND, join = Paint.Join.ROUND))
                    }
                    // Bow loops are drawn before the knot so the knot covers where they meet. The
                    // white spots and the nose with its glint come last.
                    for (i in 0 until 2) {
                        canvas.drawPath(svg("antlers.bow.loops.$i"), fill(color("antlers.bow.color")))
                        canvas.drawPath(svg("antlers.bow.loops.$i"), stroke(outlineColor, 1.6f, join = Paint.Join.ROUND))
                    }
                    canvas.drawOval(circleAt("antlers.bow.knot"), fill(color("antlers.bow.color")))
                    canvas.drawOval(circleAt("antlers.bow.knot"), stroke(outlineColor, 1.4f))
                    for (i in 0 until 4) {
                        canvas.drawOval(circleAt("antlers.spots.$i"), fill(xiaoShiArgb("#FFFFFF", 0.9)))
                    }
                    canvas.drawOval(circleAt("antlers.nose"), fill(color("antlers.noseColor")))
                    canvas.drawOval(circleAt("antlers.nose"), stroke(outlineColor, 1.6f))
                    canvas.drawOval(circle(num("antlers.nose.x") - 1.4f, num("antlers.nose.y") - 1.4f, 1.3f), fill(xiaoShiArgb("#FFFFFF", 0.85)))
                }
                "nightcap" -> {
                    // Cap, band and star colors are each tinted separately, so a tint can set any
                    // of them and the rest fall back to the table.
                    val nightcapColor = tintOr(tint?.color, "nightcap.color")
                    val nightcapBandColor = tintOr(tint?.bandColor, "nightcap.bandColor")
                    val nightcapStarColor = tintOr(tint?.star, "nightcap.star")
                    canvas.drawPath(svg("nightcap.cap"), fill(nightcapColor))
                    canvas.drawPath(svg("nightcap.cap"), stroke(outlineColor, 2.4f, join = Paint.Join.ROUND))
                    // Same layered-stroke border as the antlers: 6.4 in the outline color under
                    // 3.6 in the band color, leaving 1.4 on each side.
                    canvas.drawPath(svg("nightcap.band"), stroke(outlineColor, 6.4f, cap = Paint.Cap.ROUND))
                    canvas.drawPath(svg("nightcap.band"), stroke(nightcapBandColor, 3.6f, cap = Paint.Cap.ROUND))
                    for (i in 0 until 2) {
                        val sx = num("nightcap.stars.$i.x")
                        val sy = num("nightcap.stars.$i.y")
                        val sr = num("nightcap.stars.$i.r")
                        // Stars are sparkles at 1.6 times the table radius and have no outline.
                        // The pompom below is a sparkle with 1.6 added to its radius and an
                        // outline.
                        canvas.drawPath(sparkle(sx, sy, sr * 1.6f), fill(nightcapStarColor))
                    }
                    val pomX = num("nightcap.pompom.x")
                    val pomY = num("nightcap.pompom.y")
                    val pomR = num("nightcap.pompom.r")
                    val pompom = sparkle(pomX, pomY, pomR + 1.6f)
                    canvas.drawPath(pompom, fill(nightcapStarColor))
                    canvas.drawPath(pompom, stroke(outlineColor, 1.6f, join = Paint.Join.ROUND))
                }
                "bow" -> {
                    val bowColor = tintOr(tint?.color, "bow.color")
                    // The tails are stroked before the loops and knot so they appear behind the
                    // bow.
                    canvas.drawPath(svg("bow.tails"), stroke(outlineColor, 2.4f, cap = Paint.Cap.ROUND))
                    for (i in 0 until 2) {
                        canvas.drawPath(svg("bow.loops.$i"), fill(bowColor))
                        canvas.drawPath(svg("bow.loops.$i"), stroke(outlineColor, 1.8f, join = Paint.Join.ROUND))
                    }
                    canvas.drawOval(circleAt("bow.knot"), fill(bowColor))
                    canvas.drawOval(circleAt("bow.knot"), stroke(outlineColor, 1.6f))
                }
            }
        }

        // The neck slot has one known value. The back tail in the shade color goes first so the
        // front tail and the wrap cover it.
        if (wearables.neckAccessory == "redScarf") {
            canvas.drawPath(svg("redScarf.tailBack"), fill(color("redScarf.shadeColor")))
            canvas.drawPath(svg("redScarf.tailBack"), stroke(outlineColor, 2.0f, join = Paint.Join.ROUND))
            canvas.drawPath(svg("redScarf.tailFront"), fill(color("redScarf.color")))
            canvas.drawPath(svg("redScarf.tailFront"), stroke(outlineColor, 2.0f, join = Paint.Join.ROUND))
            canvas.drawPath(svg("redScarf.wrap"), fill(color("redScarf.color")))
            canvas.drawPath(svg("redScarf.wrap"), stroke(outlineColor, 2.2f, join = Paint.Join.ROUND))
            canvas.drawPath(svg("redScarf.stripe"), stroke(color("redScarf.stripeColor", 0.85), 1.6f, cap = Paint.Cap.ROUND))
        }
    }

    /**
     * Frame pieces are drawn before the lenses, then translucent lenses (0.32) with frames, then
     * small white glints 3 up and left of each lens centre.
     */
    private fun drawEyewear(canvas: Canvas, accessory: String?) {
        when (accessory) {
            "roundGlasses" -> {
                val cy = num("roundGlasses.y")
                val r = num("roundGlasses.r")
                val leftX = num("roundGlasses.leftX")
                val rightX = num("roundGlasses.rightX")
                val frame = color("roundGlasses.frameColor")
                canvas.drawPath(svg("roundGlasses.temples"), stroke(frame, 2.2f, cap = Paint.Cap.ROUND))
                canvas.drawPath(svg("roundGlasses.bridge"), stroke(frame, 2.2f, cap = Paint.Cap.ROUND))
                canvas.drawOval(circle(leftX, cy, r), fill(color("roundGlasses.lensColor", 0.32)))
                canvas.drawOval(circle(leftX, cy, r), stroke(frame, 2.4f))
                canvas.drawOval(circle(rightX, cy, r), fill(color("roundGlasses.lensColor", 0.32)))
                canvas.drawOval(circle(rightX, cy, r), stroke(frame, 2.4f))
                canvas.drawOval(circle(leftX - 3f, cy - 3f, 1.6f), fill(xiaoShiArgb("#FFFFFF", 0.75)))
                canvas.drawOval(circle(rightX - 3f, cy - 3f, 1.6f), fill(xiaoShiArgb("#FFFFFF", 0.75)))
            }
            "sunglasses" -> {
                val y = num("sunglasses.y")
                val w = num("sunglasses.w")
                val h = num("sunglasses.h")
                val leftX = num("sunglasses.leftX")
                val rightX = num("sunglasses.rightX")
                val cornerRadius = num("sunglasses.rx")
                // The gradient runs in absolute canvas coordinates from y to y + h. Both lenses
                // share the same y, so one shader fills both, shading from `lensTop` at the top to
                // the frame color at the bottom.
                val lens = LinearGradient(
                    0f, y, 0f, y + h, color("sunglasses.lensTop"), color("sunglasses.color"), Shader.TileMode.CLAMP,
                )
                canvas.drawPath(svg("sunglasses.temples"), stroke(color("sunglasses.color"), 2.6f, cap = Paint.Cap.ROUND))
                canvas.drawPath(svg("sunglasses.bridge"), stroke(color("sunglasses.color"), 2.8f, cap = Paint.Cap.ROUND))
                canvas.drawRoundRect(RectF(leftX, y, leftX + w, y + h), cornerRadius, cornerRadius, gradient(lens))
                canvas.drawRoundRect(RectF(rightX, y, rightX + w, y + h), cornerRadius, cornerRadius, gradient(lens))
                canvas.drawPath(svg("sunglasses.shineLeft"), stroke(xiaoShiArgb("#FFFFFF", 0.75), 2.0f, cap = Paint.Cap.ROUND))
                canvas.drawPath(svg("sunglasses.shineRight"), stroke(xiaoShiArgb("#FFFFFF", 0.75), 2.0f, cap = Paint.Cap.ROUND))
            }
        }
    }

    /**
     * The cone outline and the pompom outline both use the table's `ringWidth`. The white fold
     * stroke is drawn before the brim so the brim covers its end.
     */
    private fun drawSantaHat(canvas: Canvas, outlineColor: Int) {
        val ring = num("santaHat.ringWidth")
        val brimWidth = num("santaHat.brimWidth")
        canvas.drawPath(svg("santaHat.cone"), fill(color("santaHat.red")))
        canvas.drawPath(svg("santaHat.cone"), stroke(outlineColor, ring, join = Paint.Join.ROUND))
        canvas.drawPath(svg("santaHat.fold"), stroke(xiaoShiArgb("#FFFFFF", 0.35), 2.4f, cap = Paint.Cap.ROUND))
        // The brim border uses the same layering as the antlers: an outline stroke `brimWidth + 2
        // × ring` wide under the fur stroke, leaving exactly `ring` on each side.
        canvas.drawPath(svg("santaHat.brim"), stroke(outlineColor, brimWidth + ring * 2, cap = Paint.Cap.ROUND))
        canvas.drawPath(svg("santaHat.brim"), stroke(color("santaHat.fur"), brimWidth, cap = Paint.Cap.ROUND))
        canvas.drawOval(circleAt("santaHat.pompom"), fill(color("santaHat.fur")))
        canvas.drawOval(circleAt("santaHat.pompom"), stroke(outlineColor, ring))
    }

    /**
     * The base paint color for gradient fills; only its alpha matters once a shader is set.
     */
    private const val OPAQUE = 0xFF000000.toInt()
    /**
     * A fixed glint color used for small eye-independent sparkles (classic knob, pivot, tears),
     * independent of the skin colors.
     */
    private const val GLINT = 0xD9FFFFFF.toInt()

    /**
     * Left and right eye centres in design units for the mochi face, 23 apart and mirrored about x
     * = 60.
     */
    private val MOCHI_EYES = arrayOf(floatArrayOf(48.5f, 58f), floatArrayOf(71.5f, 58f))
    /**
     * Classic eye centres: lower and 30 apart, also mirrored about x = 60.
     */
    private val CLASSIC_EYES = arrayOf(floatArrayOf(45f, 71f), floatArrayOf(75f, 71f))
}
