/*
 * Stores the drawing data for accessories as three flat lookup tables keyed by dotted names: SVG
 * path strings, numeric positions and sizes, and hex colors. Each accessory uses its own key
 * prefix such as "bow.", and repeated parts add an index segment, as in "crown.gems.1.x". Callers
 * read through string, number and color rather than the maps, so a missing key returns a default
 * instead of null. All values share one coordinate space, and many path points match circle
 * centers or box edges, so changing one value usually means changing its partner as well.
 */
package expo.modules.timemindwidget

/**
 * The maps are built once as read-only maps. An accessory may appear in only some of the tables:
 * sakuraClip has numbers and colors but no path, and beret has paths and a color but no numbers.
 */
object XiaoShiWearableGeometry {
  /**
   * SVG path data using the M, L, Q, C, H, V and Z commands. One string can hold several subpaths,
   * as bow.tails does with its two M segments. Endpoints are tied to the numbers table: both
   * bow.loops paths start at 86,42, which is bow.knot.x/y, and both antlers.bow.loops paths start
   * at 80.6,33.6, which is antlers.bow.knot.
   */
  val strings = mapOf(
    "santaHat.cone" to "M51 30C47 15 30 10 18 25C19 33 20.5 41 22.5 48Z",
    "santaHat.brim" to "M23.5 51Q33.5 35.5 50.5 32.5",
    "santaHat.fold" to "M45 25Q38 17 27 21",
    "beret.cap" to "M63 41C63 31 72 25 83 26C95 27 101 34 99 42C89 38 75 38 63 41Z",
    "beret.stem" to "M83 26L84.2 21.6",
    "beret.shine" to "M70 33Q76 29.4 83.6 29.4",
    "bow.loops.0" to "M86 42C80 34 73 37 76 43C78 47 83 45.4 86 42Z",
    "bow.loops.1" to "M86 42C92 34 99 37 96 43C94 47 89 45.4 86 42Z",
    "bow.tails" to "M84.6 43.4L81.6 50.4M87.4 43.4L90.4 50.4",
    "nightcap.cap" to "M62 40C65 29 78 23 91 27C100 30 105 40 106 52C101 45.4 97 41.6 92 40.4C82 38 72 38.4 62 40Z",
    "nightcap.band" to "M62.6 40.4Q80 35.4 95.6 41",
    "antlers.left" to "M43 40C41 31 37 25 31 19M37.6 28.4C34.4 27.8 31.4 28.8 28.4 31.2M34.4 23.4C35 19.6 34.4 16.4 32.6 13.6",
    "antlers.right" to "M77 40C79 31 83 25 89 19M82.4 28.4C85.6 27.8 88.6 28.8 91.6 31.2M85.6 23.4C85 19.6 85.6 16.4 87.4 13.6",
    "antlers.ears.left.outer" to "M27 49C22 42.6 15 40.4 10 41.6C11.4 48 17 53.4 24.4 55Z",
    "antlers.ears.left.inner" to "M24 49.6C20.4 45.4 16 43.8 13 44.4C14.4 48.4 18 51.4 22.2 52.4Z",
    "antlers.ears.right.outer" to "M93 49C98 42.6 105 40.4 110 41.6C108.6 48 103 53.4 95.6 55Z",
    "antlers.ears.right.inner" to "M96 49.6C99.6 45.4 104 43.8 107 44.4C105.6 48.4 102 51.4 97.8 52.4Z",
    "antlers.bow.loops.0" to "M80.6 33.6C76.8 29 72.6 30.8 74.4 34.4C75.6 36.8 78.6 35.8 80.6 33.6Z",
    "antlers.bow.loops.1" to "M80.6 33.6C84.4 29 88.6 30.8 86.8 34.4C85.6 36.8 82.6 35.8 80.6 33.6Z",
    "crown.path" to "M64 38L66 24L73 31L79 20L84 32L91 27L89 41Q77 37 64 38Z",
    "crown.band" to "M65.6 35.4Q77 32.6 89.4 37",
    "coffeeBean.crease" to "M78.4 42.2Q83 39.8 87.6 42.2",
    "blueberryPair.leaf" to "M84 37C87 30 94 29 96 34C92 38 87 39 84 37Z",
    "bunnyEars.leftOuter" to "M42 42C36 22 40 11 46 13C51 15 50 28 48 40Z",
    "bunnyEars.leftInner" to "M43.5 39C40.5 25 42.5 17 45.5 18C48 19 47.5 28 46.5 38Z",
    "bunnyEars.rightOuter" to "M78 42C84 22 80 11 74 13C69 15 70 28 72 40Z",
    "bunnyEars.rightInner" to "M76.5 39C79.5 25 77.5 17 74.5 18C72 19 72.5 28 73.5 38Z",
    "detectiveHat.crown" to "M36 40C39 24 49 18 60 18C71 18 81 24 84 40Z",
    "detectiveHat.brim" to "M29 41Q60 34 91 41Q60 46 29 41Z",
    "detectiveHat.band" to "M37.5 36.5Q60 32.5 82.5 36.5",
    "chefHat.puff" to "M40 33C31 28 33 17 44 17C47 11 56 10 60 14C64 10 73 11 76 17C87 17 89 28 80 33Z",
    "chefHat.band" to "M40 32H80V41Q60 38 40 41Z",
    "chefHat.pleatLeft" to "M51 33V39",
    "chefHat.pleatRight" to "M69 33V39",
    "sunglasses.bridge" to "M55.5 67Q60 64 64.5 67",
    "sunglasses.temples" to "M34.5 67L21 64M85.5 67L99 64",
    "sunglasses.shineLeft" to "M38.5 70.5L42.5 66.5",
    "sunglasses.shineRight" to "M68.5 70.5L72.5 66.5",
    "roundGlasses.bridge" to "M54.5 69Q60 67 65.5 69",
    "roundGlasses.temples" to "M35.5 69L22 66M84.5 69L98 66",
    "redScarf.wrap" to "M28 91Q60 99 92 91Q95 97 90 100Q60 107 30 100Q25 97 28 91Z",
    "redScarf.tailBack" to "M71 97L80 111L70 112L64 98Z",
    "redScarf.tailFront" to "M64 98L72 113L60 114L57 99Z",
    "redScarf.stripe" to "M36 96Q60 102 84 96"
  )
  /**
   * Circles use .x/.y/.r, coffeeBean uses cx/cy/rx/ry, and sunglasses use the box keys x/y/w/h.
   * These values are coupled to the paths. sunglasses leftX 34.5 plus w 21 gives 55.5, where
   * sunglasses.bridge starts, and rightX 64.5 is where the bridge ends. roundGlasses left center
   * 45 minus r 9.5 gives 35.5, the start of the left temple. santaHat.pompom at 18,25 sits on the
   * cone path's point 18 25.
   */
  val numbers = mapOf(
    "santaHat.brimWidth" to 9f,
    "santaHat.ringWidth" to 2.5f,
    "santaHat.pompom.x" to 18f,
    "santaHat.pompom.y" to 25f,
    "santaHat.pompom.r" to 5f,
    "sakuraClip.x" to 85f,
    "sakuraClip.y" to 45f,
    "sakuraClip.petal.offset" to 4.2f,
    "sakuraClip.petal.rx" to 3.4f,
    "sakuraClip.petal.ry" to 4.4f,
    "bow.knot.x" to 86f,
    "bow.knot.y" to 42f,
    "bow.knot.r" to 2.6f,
    "nightcap.stars.0.x" to 77f,
    "nightcap.stars.0.y" to 31f,
    "nightcap.stars.0.r" to 1.8f,
    "nightcap.stars.1.x" to 89f,
    "nightcap.stars.1.y" to 32.6f,
    "nightcap.stars.1.r" to 1.5f,
    "nightcap.pompom.x" to 106.4f,
    "nightcap.pompom.y" to 54f,
    "nightcap.pompom.r" to 4.6f,
    "antlers.width" to 5f,
    "antlers.nose.x" to 60f,
    "antlers.nose.y" to 78f,
    "antlers.nose.r" to 4.4f,
    "antlers.bow.knot.x" to 80.6f,
    "antlers.bow.knot.y" to 33.6f,
    "antlers.bow.knot.r" to 1.9f,
    "antlers.spots.0.x" to 28f,
    "antlers.spots.0.y" to 66f,
    "antlers.spots.0.r" to 1.9f,
    "antlers.spots.1.x" to 33.4f,
    "antlers.spots.1.y" to 59.4f,
    "antlers.spots.1.r" to 1.5f,
    "antlers.spots.2.x" to 92f,
    "antlers.spots.2.y" to 66f,
    "antlers.spots.2.r" to 1.9f,
    "antlers.spots.3.x" to 86.6f,
    "antlers.spots.3.y" to 59.4f,
    "antlers.spots.3.r" to 1.5f,
    "crown.gems.0.x" to 79f,
    "crown.gems.0.y" to 20f,
    "crown.gems.0.r" to 2.2f,
    "crown.gems.1.x" to 66f,
    "crown.gems.1.y" to 24f,
    "crown.gems.1.r" to 1.7f,
    "crown.gems.2.x" to 91f,
    "crown.gems.2.y" to 27f,
    "crown.gems.2.r" to 1.7f,
    "coffeeBean.cx" to 83f,
    "coffeeBean.cy" to 42f,
    "coffeeBean.rx" to 6.2f,
    "coffeeBean.ry" to 4.5f,
    "blueberryPair.berries.0.x" to 80f,
    "blueberryPair.berries.0.y" to 42f,
    "blueberryPair.berries.0.r" to 4.6f,
    "blueberryPair.berries.1.x" to 88f,
    "blueberryPair.berries.1.y" to 44f,
    "blueberryPair.berries.1.r" to 4.1f,
    "sunglasses.leftX" to 34.5f,
    "sunglasses.rightX" to 64.5f,
    "sunglasses.y" to 63f,
    "sunglasses.w" to 21f,
    "sunglasses.h" to 14f,
    "sunglasses.rx" to 5f,
    "roundGlasses.leftX" to 45f,
    "roundGlasses.rightX" to 75f,
    "roundGlasses.y" to 70f,
    "roundGlasses.r" to 9.5f
  )
  /**
   * Hex strings in #RRGGBB form, converted only when read through color. santaHat.red and
   * redScarf.color hold the same value but are separate keys, so changing one leaves the other
   * unchanged.
   */
  val colors = mapOf(
    "santaHat.red" to "#E5484D",
    "santaHat.fur" to "#FFFFFF",
    "sakuraClip.color" to "#FFC2D4",
    "sakuraClip.center" to "#F5B83D",
    "beret.color" to "#9C6B47",
    "bow.color" to "#B9A3FF",
    "nightcap.color" to "#8C9EEA",
    "nightcap.bandColor" to "#F3F1FF",
    "nightcap.star" to "#FFD66B",
    "antlers.color" to "#B98258",
    "antlers.innerEar" to "#FFB3C1",
    "antlers.bow.color" to "#FF8FAB",
    "antlers.noseColor" to "#F2475B",
    "prop.goldLight" to "#FFDB8A",
    "prop.goldShade" to "#D9922A",
    "prop.heart" to "#F07F72",
    "prop.mintLight" to "#5EEAD4",
    "coffeeBean.color" to "#6E3F24",
    "blueberryPair.color" to "#4B5BBF",
    "blueberryPair.leafColor" to "#69B86B",
    "bunnyEars.outerColor" to "#FFF9FB",
    "bunnyEars.innerColor" to "#FFAEC4",
    "detectiveHat.color" to "#8D6442",
    "detectiveHat.brimColor" to "#724E32",
    "detectiveHat.bandColor" to "#3B281B",
    "chefHat.color" to "#FFFFFF",
    "chefHat.bandColor" to "#F2F4F7",
    "sunglasses.color" to "#1C1C1E",
    "sunglasses.lensTop" to "#48484A",
    "roundGlasses.frameColor" to "#C89B3C",
    "roundGlasses.lensColor" to "#DDF6FF",
    "redScarf.color" to "#E5484D",
    "redScarf.shadeColor" to "#C43137",
    "redScarf.stripeColor" to "#FFD6D8"
  )
  /**
   * A missing key returns an empty string rather than null or an exception, so a misspelled key
   * fails silently.
   */
  fun string(key: String): String = strings[key].orEmpty()
  /**
   * A missing key returns 0f. Because 0 is also a valid coordinate, callers cannot tell a missing
   * entry from a real zero.
   */
  fun number(key: String): Float = numbers[key] ?: 0f
  /**
   * Looks up the hex string, falling back to "#000000" when the key is missing. It passes that
   * string and opacity to xiaoShiArgb and returns the resulting Int. opacity defaults to 1.0.
   */
  fun color(key: String, opacity: Double = 1.0): Int =
    xiaoShiArgb(colors[key] ?: "#000000", opacity)
}
