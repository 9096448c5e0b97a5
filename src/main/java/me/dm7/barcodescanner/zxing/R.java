package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 2130968949;

    }

    public static final class color {
        public static final int viewfinder_border = 2131099859;

        public static final int viewfinder_laser = 2131099860;

        public static final int viewfinder_mask = 2131099861;

    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131427369;

        public static final int viewfinder_border_width = 2131427370;

    }

    public static final class styleable {
        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        public static final int[] BarcodeScannerView = {
            2130968949
        };
    }

}
