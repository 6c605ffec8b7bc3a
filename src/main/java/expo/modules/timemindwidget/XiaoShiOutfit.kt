/*
 * Models the companion's outfit for the widget: a skin id plus at most one accessory per slot,
 * turned into what the renderers draw. from() reads a JSON object with skin, accessory and
 * accessoriesCsv keys and normalises the ids through resolveStacked. Direct construction does the
 * same, because the constructor's default for accessories runs resolveStacked on the single
 * accessory. colors() looks up "<skin>.light" or "<skin>.dark" in palettes and falls back to
 * CLASSIC_LIGHT or CLASSIC_DARK when isKnownSkin is false or the key is absent. getWearables()
 * merges the resolved accessories with the skin's own wearable and tint from the companion tables,
 * and isClassic() combines both checks to decide whether the default look applies.
 */
package expo.modules.timemindwidget

import org.json.JSONObject

/** The outfit the widget draws: a companion skin plus the equipped
 *  accessories. [accessory] is the single-accessory field (first entry of
 *  [accessories] when parsed from JSON). */
data class XiaoShiOutfit(
    val skin: String,
    val accessory: String? = null,
    val accessories: List<String> = resolveStacked(accessory, null),
) {
    /**
     * True only when the skin is not CLASSIC_SKIN and palettes holds a light entry for it. For
     * example, "gold" gives true, while "default" and an unlisted id such as "cape" give false.
     * The id "classic" also gives true, because palettes contains "classic.light". colors() and
     * isClassic() both depend on this test, so adding a skin to palettes changes both.
     */
    fun isKnownSkin(): Boolean =
        skin != CLASSIC_SKIN && palettes.containsKey("$skin.light")

    /** Nothing equipped in any sense — draw the default look. */
    fun isClassic(): Boolean =
        !isKnownSkin() && accessories.isEmpty() && getWearables() == XiaoShiWearables.EMPTY

    /** True when the skin id is the literal "classic". */
    fun isLegacyClassic(): Boolean = skin == "classic"

    /** The skin palette for [dark]; unknown/classic skins → the classic defaults. */
    fun colors(dark: Boolean): XiaoShiSkinColors =
        (if (isKnownSkin()) palettes["$skin.${if (dark) "dark" else "light"}"] else null)
            ?: (if (dark) CLASSIC_DARK else CLASSIC_LIGHT)

    /** The wearable layers the XiaoShi renderers draw. */
    fun getWearables(): XiaoShiWearables {
        // Each slot takes the first matching id in list order. A list built by resolveStacked
        // holds at most one id per slot. A list passed straight to the constructor may hold more,
        // and later ones in a slot are ignored here.
        val head = accessories.firstOrNull { HEAD_ACCESSORIES.contains(it) }
        val eyewear = accessories.firstOrNull { EYEWEAR_ACCESSORIES.contains(it) }
        val neck = accessories.firstOrNull { NECK_ACCESSORIES.contains(it) }
        // The skin's own wearable, or null when skinWearable has no entry for the skin, as with
        // "default" or "classic".
        val ownWearable = skinWearable[skin]
        // A hand-placed head piece wins; the skin's implied hat yields to it.
        val shownWearable = if (head != null && ownWearable != null && hatWearables.contains(ownWearable)) {
            // Example: skin "gold" maps to "crown", which is in hatWearables. With "santaHat"
            // equipped, the crown is dropped and only the santa hat is drawn.
            null
        } else {
            // The skin wearable stays when no head accessory is equipped or when it is not a hat.
            // For example, "reindeer" maps to "antlers", which is not in hatWearables, so antlers
            // are still drawn alongside "bunnyEars".
            ownWearable
        }
        // Arguments are positional: the head, eyewear and neck ids, the surviving skin wearable,
        // whether the skin is in STAR_ANTENNA_SKINS, and the tint from skinWearableTint. The tint
        // is null for skins with no entry, such as "gold" or "nightSky".
        return XiaoShiWearables(head, eyewear, neck, shownWearable, STAR_ANTENNA_SKINS.contains(skin), skinWearableTint[skin])
    }

    /**
     * Companion values initialise in declaration order, so CLASSIC is built before
     * KNOWN_ACCESSORIES and the slot sets exist. That works only because its default
     * resolveStacked(null, null) has no ids to check and never reads those sets. Moving CLASSIC or
     * changing that default to pass ids would read uninitialised sets.
     */
    companion object {
        /** The default companion skin id — "no outfit chosen". */
        const val CLASSIC_SKIN = "default"

        /** The default outfit: no skin, no accessories. */
        val CLASSIC = XiaoShiOutfit(CLASSIC_SKIN)

        /**
         * The accessory whitelist used by resolveStacked. An id missing from this set is discarded
         * even if it appears in one of the slot sets below. The set is currently the union of
         * those three slot sets.
         */
        val KNOWN_ACCESSORIES = setOf(
            "santaHat", "bunnyEars", "detectiveHat", "chefHat",
            "sunglasses", "roundGlasses", "redScarf",
        )

        /**
         * slotOf never reads this set, because "head" is its fallback slot. Only getWearables uses
         * it, to pick the head piece.
         */
        val HEAD_ACCESSORIES = setOf("santaHat", "bunnyEars", "detectiveHat", "chefHat")
        /**
         * Checked first by slotOf, and used by getWearables to pick the eyewear layer.
         */
        val EYEWEAR_ACCESSORIES = setOf("sunglasses", "roundGlasses")
        /**
         * Checked by slotOf after eyewear, and used by getWearables to pick the neck layer.
         */
        val NECK_ACCESSORIES = setOf("redScarf")
        /**
         * Skin wearables, matched against skinWearable values, that give way to an equipped head
         * accessory in getWearables. "sakuraClip", "bow" and "antlers" are absent, so they are
         * drawn together with any head accessory.
         */
        val hatWearables = setOf("beret", "nightcap", "crown", "coffeeBean", "blueberryPair")
        /**
         * Skins for which getWearables sets its boolean argument to true.
         */
        val STAR_ANTENNA_SKINS = setOf("nightSky")

        /**
         * Maps an accessory id to its slot name. Any id outside the eyewear and neck sets falls to
         * "head". resolveStacked filters unknown ids before calling this, so only head accessories
         * reach that branch.
         */
        private fun slotOf(item: String): String = when {
            // The eyewear and neck sets share no ids, so the order of these two checks does not
            // change the result.
            EYEWEAR_ACCESSORIES.contains(item) -> "eyewear"
            NECK_ACCESSORIES.contains(item) -> "neck"
            else -> "head"
        }

        /** ONE accessory per slot, head → eyewear → neck. `[accessory] + [list
         *  entries]`; unknown ids dropped; later entries win a slot conflict. */
        internal fun resolveStacked(accessory: String?, accessoriesList: List<String>?): List<String> {
            // The single accessory goes first, so any list entry for the same slot overrides it
            // when bySlot is filled below.
            val incoming = buildList {
                // Null and empty ids never enter the list.
                if (!accessory.isNullOrEmpty()) add(accessory)
                // A null list adds nothing. Blank CSV pieces arrive here as empty strings after
                // trimming and are skipped.
                accessoriesList?.forEach { if (it.isNotEmpty()) add(it) }
            }
            // Keyed by slot name, so each new id for a slot replaces the previous one. The map's
            // insertion order does not matter, because the result is read back by fixed keys.
            val bySlot = LinkedHashMap<String, String>()
            // Example: accessory "santaHat" with list ["sunglasses", "bunnyEars", "cape"]. Head
            // becomes santaHat, eyewear becomes sunglasses, then bunnyEars replaces santaHat, and
            // cape is skipped. The result is [bunnyEars, sunglasses].
            for (id in incoming) {
                // Unknown ids are dropped before slot assignment, so they can never displace a
                // valid accessory.
                if (!KNOWN_ACCESSORIES.contains(id)) continue
                // A later id for the same slot overwrites an earlier one.
                bySlot[slotOf(id)] = id // later wins a conflict
            }
            // The output order is always head, eyewear, neck, whatever the input order, and holds
            // at most three ids. It is empty when nothing valid was given.
            return listOfNotNull(bySlot["head"], bySlot["eyewear"], bySlot["neck"])
        }

        /** Parses an outfit from its JSON object; null → [CLASSIC]. */
        fun from(json: JSONObject?): XiaoShiOutfit {
            // A missing object returns the shared CLASSIC instance instead of a new outfit.
            if (json == null) return CLASSIC
            // In org.json, isNull is true both for an absent key and for a JSON null. Both cases,
            // and an empty string, yield CLASSIC_SKIN. optString turns a non-string value, such as
            // a number, into its text form, which is then kept as the skin id.
            val skin = if (json.isNull("skin"))
                CLASSIC_SKIN else json.optString("skin", CLASSIC_SKIN).ifEmpty { CLASSIC_SKIN }
            // An absent, null or empty accessory becomes null and adds nothing in resolveStacked.
            val accessory = if (json.isNull("accessory")) null
                else json.optString("accessory", "").ifEmpty { null }
            // Comma-separated extra accessories. An absent, null or empty value means there is no
            // list.
            val csv = if (json.isNull("accessoriesCsv")) null
                else json.optString("accessoriesCsv", "").ifEmpty { null }
            // Example: "sunglasses, redScarf,," splits and trims to ["sunglasses", "redScarf", "",
            // ""]. resolveStacked then drops the two empty pieces.
            val csvList = csv?.split(',')?.map { it.trim() }
            // The single accessory goes in first, so a CSV entry for the same slot wins. For
            // example, accessory "santaHat" with CSV "chefHat" resolves to [chefHat].
            val accessories = resolveStacked(accessory, csvList)
            // accessory becomes the first resolved id, head first. When nothing resolves, for
            // example when only an unknown "cape" was sent, it keeps the raw parsed value.
            // accessories is passed explicitly, so the constructor default does not run a second
            // time.
            return XiaoShiOutfit(
                skin = skin,
                accessory = accessories.firstOrNull() ?: accessory,
                accessories = accessories,
            )
        }

        /** Fallback palette for unknown skins, light mode. */
        val CLASSIC_LIGHT = XiaoShiSkinColors(
            "#222222", "#FFFDF8",
            "#F5ECDC",
            "#FFFFFF",
            0.0,
            "#222222",
            0.12,
            "#F07F72",
            "#222222",
            "#FFFFFF",
            "#FF9685",
            0.72,
            "#0D9488",
            "#7CC4F2",
            "#E5484D",
        )

        /** Fallback palette for unknown skins, dark mode. */
        val CLASSIC_DARK = XiaoShiSkinColors(
            "#AEAEB2", "#FFFDF8",
            "#F5ECDC",
            "#FFFFFF",
            0.0,
            "#000000",
            0.35,
            "#F07F72",
            "#222222",
            "#FFFFFF",
            "#FF9685",
            0.72,
            "#2DD4BF",
            "#7CC4F2",
            "#E5484D",
        )

        /** Per-skin flat palettes, keyed "<skin>.light" / "<skin>.dark". */
        val palettes = mapOf(
            "classic.light" to XiaoShiSkinColors(
                "#262626", "#FFFFFF",
                "#EFE8DB",
                "#FFFFFF",
                0.0,
                "#262626",
                0.12,
                "#F07F72",
                "#262626",
                "#FFFFFF",
                "#F6A393",
                0.55,
                "#2DD4BF",
                "#7CC4F2",
                "#E5484D",
            ),
            "classic.dark" to XiaoShiSkinColors(
                "#AEAEB2", "#FFFFFF",
                "#EFE8DB",
                "#FFFFFF",
                0.0,
                "#000000",
                0.35,
                "#F07F72",
                "#262626",
                "#FFFFFF",
                "#F6A393",
                0.55,
                "#5EEAD4",
                "#7CC4F2",
                "#E5484D",
            ),
            "matchaMochi.light" to XiaoShiSkinColors(
                "#2E4A2C", "#EEF7E6",
                "#C6E2B1",
                "#FFFFFF",
                0.3,
                "#2E4A2C",
                0.14,
                "#F07F72",
                "#2E4A2C",
                "#FFFFFF",
                "#FF968C",
                0.62,
                "#5FA850",
                "#7CC4F2",
                "#E5484D",
            ),
            "matchaMochi.dark" to XiaoShiSkinColors(
                "#A5C2A1", "#EEF7E6",
                "#C6E2B1",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F07F72",
                "#2E4A2C",
                "#FFFFFF",
                "#FF968C",
                0.62,
                "#86D473",
                "#7CC4F2",
                "#E5484D",
            ),
            "strawberryMochi.light" to XiaoShiSkinColors(
                "#5C2434", "#FFF2F5",
                "#F9C6D2",
                "#FFFFFF",
                0.3,
                "#5C2434",
                0.14,
                "#F26B8A",
                "#5C2434",
                "#FFFFFF",
                "#FF7596",
                0.62,
                "#E6496C",
                "#7CC4F2",
                "#E5484D",
            ),
            "strawberryMochi.dark" to XiaoShiSkinColors(
                "#D6A1B0", "#FFF2F5",
                "#F9C6D2",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F26B8A",
                "#5C2434",
                "#FFFFFF",
                "#FF7596",
                0.62,
                "#FF7A96",
                "#7CC4F2",
                "#E5484D",
            ),
            "taroMochi.light" to XiaoShiSkinColors(
                "#442E5C", "#F6F0FF",
                "#D9C5F2",
                "#FFFFFF",
                0.3,
                "#442E5C",
                0.14,
                "#F28BA0",
                "#442E5C",
                "#FFFFFF",
                "#F79AC2",
                0.6,
                "#8E63C9",
                "#7CC4F2",
                "#E5484D",
            ),
            "taroMochi.dark" to XiaoShiSkinColors(
                "#BFAAD6", "#F6F0FF",
                "#D9C5F2",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F28BA0",
                "#442E5C",
                "#FFFFFF",
                "#F79AC2",
                0.6,
                "#B592EB",
                "#7CC4F2",
                "#E5484D",
            ),
            "sesameMochi.light" to XiaoShiSkinColors(
                "#2B2826", "#F2EFEA",
                "#CFC8BE",
                "#FFFFFF",
                0.3,
                "#2B2826",
                0.14,
                "#F07F72",
                "#2B2826",
                "#FFFFFF",
                "#F29B82",
                0.6,
                "#C78A28",
                "#7CC4F2",
                "#E5484D",
            ),
            "sesameMochi.dark" to XiaoShiSkinColors(
                "#B6B1AA", "#F2EFEA",
                "#CFC8BE",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F07F72",
                "#2B2826",
                "#FFFFFF",
                "#F29B82",
                0.6,
                "#F0B954",
                "#7CC4F2",
                "#E5484D",
            ),
            "coffeeMochi.light" to XiaoShiSkinColors(
                "#4A2C1D", "#FAF0E6",
                "#DFC3A6",
                "#FFFFFF",
                0.3,
                "#4A2C1D",
                0.14,
                "#E9837A",
                "#4A2C1D",
                "#FFFFFF",
                "#F09D84",
                0.55,
                "#8B5A3C",
                "#7CC4F2",
                "#E5484D",
            ),
            "coffeeMochi.dark" to XiaoShiSkinColors(
                "#C4A791", "#FAF0E6",
                "#DFC3A6",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#E9837A",
                "#4A2C1D",
                "#FFFFFF",
                "#F09D84",
                0.55,
                "#B88462",
                "#7CC4F2",
                "#E5484D",
            ),
            "blueberryMochi.light" to XiaoShiSkinColors(
                "#2D3561", "#F2F4FF",
                "#C8D0F4",
                "#FFFFFF",
                0.3,
                "#2D3561",
                0.14,
                "#F0839E",
                "#2D3561",
                "#FFFFFF",
                "#F59CC4",
                0.58,
                "#5668C9",
                "#7CC4F2",
                "#E5484D",
            ),
            "blueberryMochi.dark" to XiaoShiSkinColors(
                "#ACB6E6", "#F2F4FF",
                "#C8D0F4",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F0839E",
                "#2D3561",
                "#FFFFFF",
                "#F59CC4",
                0.58,
                "#7A8CE8",
                "#7CC4F2",
                "#E5484D",
            ),
            "sakura.light" to XiaoShiSkinColors(
                "#5C3343", "#FFF0F4",
                "#F7C3D3",
                "#FFFFFF",
                0.3,
                "#5C3343",
                0.14,
                "#F27C96",
                "#5C3343",
                "#FFFFFF",
                "#FF7FA6",
                0.55,
                "#FF8FB3",
                "#7CC4F2",
                "#E5484D",
            ),
            "sakura.dark" to XiaoShiSkinColors(
                "#CBA4B1", "#FFF0F4",
                "#F7C3D3",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F27C96",
                "#5C3343",
                "#FFFFFF",
                "#FF7FA6",
                0.55,
                "#FFA3C2",
                "#7CC4F2",
                "#E5484D",
            ),
            "milkTea.light" to XiaoShiSkinColors(
                "#4E3628", "#FBF1E4",
                "#E3C3A0",
                "#FFFFFF",
                0.3,
                "#4E3628",
                0.14,
                "#E9837A",
                "#4E3628",
                "#FFFFFF",
                "#F0997E",
                0.5,
                "#6B4430",
                "#7CC4F2",
                "#E5484D",
            ),
            "milkTea.dark" to XiaoShiSkinColors(
                "#BDAB9A", "#FBF1E4",
                "#E3C3A0",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#E9837A",
                "#4E3628",
                "#FFFFFF",
                "#F0997E",
                0.5,
                "#6B4430",
                "#7CC4F2",
                "#E5484D",
            ),
            "lavender.light" to XiaoShiSkinColors(
                "#3E3466", "#F4F0FF",
                "#D8CCF6",
                "#FFFFFF",
                0.3,
                "#3E3466",
                0.14,
                "#F28BA0",
                "#3E3466",
                "#FFFFFF",
                "#F59AC4",
                0.5,
                "#A68BF5",
                "#7CC4F2",
                "#E5484D",
            ),
            "lavender.dark" to XiaoShiSkinColors(
                "#B2A9D0", "#F4F0FF",
                "#D8CCF6",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F28BA0",
                "#3E3466",
                "#FFFFFF",
                "#F59AC4",
                0.5,
                "#C3B1FF",
                "#7CC4F2",
                "#E5484D",
            ),
            "nightSky.light" to XiaoShiSkinColors(
                "#1D2448", "#3A4A86",
                "#222B57",
                "#FFFFFF",
                0.28,
                "#1D2448",
                0.18,
                "#FF8FA8",
                "#F3F1FF",
                "#3A4A86",
                "#FF9EC4",
                0.5,
                "#FFD66B",
                "#8FD0FF",
                "#FF6B6B",
            ),
            "nightSky.dark" to XiaoShiSkinColors(
                "#D9E0FF", "#2B3768",
                "#161C3B",
                "#FFFFFF",
                0.22,
                "#000000",
                0.4,
                "#FF8FA8",
                "#F3F1FF",
                "#2B3768",
                "#FF9EC4",
                0.55,
                "#FFD66B",
                "#8FD0FF",
                "#FF6B6B",
            ),
            "reindeer.light" to XiaoShiSkinColors(
                "#5A3A2A", "#FFF3E8",
                "#EFC6A0",
                "#FFFFFF",
                0.3,
                "#5A3A2A",
                0.14,
                "#F27C8E",
                "#5A3A2A",
                "#FFFFFF",
                "#FF8FA3",
                0.7,
                "#FF8FAB",
                "#7CC4F2",
                "#E5484D",
            ),
            "reindeer.dark" to XiaoShiSkinColors(
                "#C9AFA0", "#FFF3E8",
                "#EFC6A0",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F27C8E",
                "#5A3A2A",
                "#FFFFFF",
                "#FF8FA3",
                0.7,
                "#FFA3BC",
                "#7CC4F2",
                "#E5484D",
            ),
            "frost.light" to XiaoShiSkinColors(
                "#2F4560", "#F4F9FF",
                "#C9DDF2",
                "#FFFFFF",
                0.3,
                "#2F4560",
                0.14,
                "#F28BA0",
                "#2F4560",
                "#FFFFFF",
                "#F5A3BE",
                0.5,
                "#9CC8F0",
                "#7CC4F2",
                "#E5484D",
            ),
            "frost.dark" to XiaoShiSkinColors(
                "#A9B8C9", "#F4F9FF",
                "#C9DDF2",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F28BA0",
                "#2F4560",
                "#FFFFFF",
                "#F5A3BE",
                0.5,
                "#BFE0FF",
                "#7CC4F2",
                "#E5484D",
            ),
            "sprout.light" to XiaoShiSkinColors(
                "#33502E", "#F5FBEF",
                "#CFE5BC",
                "#FFFFFF",
                0.3,
                "#33502E",
                0.14,
                "#F28B8B",
                "#33502E",
                "#FFFFFF",
                "#FF9FB0",
                0.5,
                "#8CCB6A",
                "#7CC4F2",
                "#E5484D",
            ),
            "sprout.dark" to XiaoShiSkinColors(
                "#ADBFA6", "#F5FBEF",
                "#CFE5BC",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F28B8B",
                "#33502E",
                "#FFFFFF",
                "#FF9FB0",
                0.5,
                "#A6E08A",
                "#7CC4F2",
                "#E5484D",
            ),
            "soda.light" to XiaoShiSkinColors(
                "#1F4B5A", "#F0FBFD",
                "#BFE6EE",
                "#FFFFFF",
                0.3,
                "#1F4B5A",
                0.14,
                "#F2848E",
                "#1F4B5A",
                "#FFFFFF",
                "#FF9C9C",
                0.5,
                "#4FC3DC",
                "#7CC4F2",
                "#E5484D",
            ),
            "soda.dark" to XiaoShiSkinColors(
                "#A3BCC4", "#F0FBFD",
                "#BFE6EE",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F2848E",
                "#1F4B5A",
                "#FFFFFF",
                "#FF9C9C",
                0.5,
                "#7FDBEF",
                "#7CC4F2",
                "#E5484D",
            ),
            "maple.light" to XiaoShiSkinColors(
                "#5A2E1E", "#FFF4EC",
                "#F1C3A3",
                "#FFFFFF",
                0.3,
                "#5A2E1E",
                0.14,
                "#F07F72",
                "#5A2E1E",
                "#FFFFFF",
                "#FF8F7A",
                0.55,
                "#E5683A",
                "#7CC4F2",
                "#E5484D",
            ),
            "maple.dark" to XiaoShiSkinColors(
                "#C7AE9F", "#FFF4EC",
                "#F1C3A3",
                "#FFFFFF",
                0.3,
                "#000000",
                0.35,
                "#F07F72",
                "#5A2E1E",
                "#FFFFFF",
                "#FF8F7A",
                0.55,
                "#FF8A5B",
                "#7CC4F2",
                "#E5484D",
            ),
            "gold.light" to XiaoShiSkinColors(
                "#5B4310", "#FFF1C2",
                "#E2A93C",
                "#FFFFFF",
                0.55,
                "#5B4310",
                0.14,
                "#F08A7A",
                "#5B4310",
                "#FFFFFF",
                "#F7A35C",
                0.5,
                "#E0A922",
                "#7CC4F2",
                "#E5484D",
            ),
            "gold.dark" to XiaoShiSkinColors(
                "#C0AD7B", "#FFF1C2",
                "#E2A93C",
                "#FFFFFF",
                0.55,
                "#000000",
                0.35,
                "#F08A7A",
                "#5B4310",
                "#FFFFFF",
                "#F7A35C",
                0.5,
                "#FFD24A",
                "#7CC4F2",
                "#E5484D",
            ),
        )

        /** Skin → home-screen wearable. */
        val skinWearable = mapOf(
            "matchaMochi" to "sakuraClip",
            "strawberryMochi" to "beret",
            "taroMochi" to "bow",
            "sesameMochi" to "beret",
            "coffeeMochi" to "coffeeBean",
            "blueberryMochi" to "blueberryPair",
            "sakura" to "sakuraClip",
            "milkTea" to "beret",
            "lavender" to "bow",
            "nightSky" to "nightcap",
            "reindeer" to "antlers",
            "frost" to "nightcap",
            "sprout" to "sakuraClip",
            "soda" to "bow",
            "maple" to "beret",
            "gold" to "crown",
        )

        /** Skin wearable auto-recolour. */
        val skinWearableTint = mapOf(
            "matchaMochi" to XiaoShiWearableTint("#FFFDF5", "#5FA850"),
            "strawberryMochi" to XiaoShiWearableTint("#E6496C"),
            "taroMochi" to XiaoShiWearableTint("#A984DF"),
            "sesameMochi" to XiaoShiWearableTint("#46413D"),
            "frost" to XiaoShiWearableTint("#DDEBFA", null, "#FFFFFF", "#7FB3E8"),
            "sprout" to XiaoShiWearableTint("#FFFFFF", "#F5C93D"),
            "soda" to XiaoShiWearableTint("#FF8A7A"),
            "maple" to XiaoShiWearableTint("#C8553D"),
        )
    }
}
