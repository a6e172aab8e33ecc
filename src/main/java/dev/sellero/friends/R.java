package dev.sellero.friends;

public final class R {

    public static final class xml {
        public static final int widget = 2131034112;
    }

    public static final class raw {
        public static final int chime = 2130968576;
    }

    public static final class layout {
        public static final int widget = 2130903040;
    }

    public static final class id {
        public static final int tile = 2130837504;
        public static final int tileBody = 2130837505;
        public static final int tileTitle = 2130837506;
    }

    public static final class drawable {
        public static final int bell_icon = 2131099648;
        public static final int cup = 2131099649;
        public static final int photo = 2131099650;
    }
}
