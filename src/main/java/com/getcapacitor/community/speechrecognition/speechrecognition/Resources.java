package com.getcapacitor.community.speechrecognition.speechrecognition;

/**
 * The fields are not final, so callers read them at run time instead of inlining the numbers.
 */
public final class Resources {
    private Resources() {
    }

    public static final class id {
        public static int webview = 2131296500;

        private id() {
        }
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492893;

        private layout() {
        }
    }

    public static final class string {
        public static int my_string = 2131689580;

        private string() {
        }
    }
}
