package expo.modules.timemindshortcuts;

public final class R {

    public static final class drawable {
        public static int welvovel_shortcut_add = 2131231381;
        public static int welvovel_shortcut_calendar = 2131231382;
        public static int welvovel_shortcut_mic = 2131231383;
        public static int welvovel_shortcut_parcel = 2131231384;

        private drawable() {
        }
    }

    private R() {
    }
}
