package com.zallalor.coredvr;

public final class R {
    public static final class string {
        /**
         * Generated resource id. The private constructor keeps the class from being instantiated.
         */
        public static final int app_name = 2131623972;

        private string() {
        }
    }

    public static final class xml {
        /**
         * Generated resource id. The private constructor keeps the class from being instantiated.
         */
        public static final int device_filter = 2131820544;

        private xml() {
        }
    }
}
