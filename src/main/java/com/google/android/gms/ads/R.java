package com.google.android.gms.ads;

public final class R
{
    public static final class styleable
    {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * Attribute ids indexed by the three constants above, so their order must match.
         */
        public static final int[] AdsAttrs = {
            2130772059, 2130772060, 2130772061
        };

    }

}
