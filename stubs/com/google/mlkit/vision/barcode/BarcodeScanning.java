// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning): makes scanners.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}
