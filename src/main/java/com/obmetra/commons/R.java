package com.obmetra.commons;

public final class R {
    private R() {}

    public static final class id {
        public static final int input = 2131296615;
        public static final int inputButton = 2131296616;
        public static final int inputLayout = 2131296617;
        public static final int last_exports_label = 2131296630;
        public static final int last_exports_label_separator = 2131296631;
        public static final int password = 2131296730;
        public static final int question = 2131296752;

        private id() {}
    }

    public static final class layout {
        public static final int question_dialog = 2131427442;

        private layout() {}
    }
}
