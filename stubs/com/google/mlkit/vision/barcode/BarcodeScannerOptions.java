// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning): the formats a scanner looks for
// (the stand-in reads QR codes only).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private BarcodeScannerOptions() {
    }

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
