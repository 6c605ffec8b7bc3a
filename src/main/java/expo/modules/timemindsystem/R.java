package expo.modules.timemindsystem;

public final class R {

    public static final class string {
        public static int tm_parcel_listener_label = 2131952075;

        private string() {
        }
    }

    public static final class xml {
        public static int welvovel_apk_update_paths = 2132148238;

        private xml() {
        }
    }

    private R() {
    }
}
