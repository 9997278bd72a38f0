// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning): finds a QR code in the luminance (Y)
// plane of a camera frame with the ZXing core library.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    BarcodeScanner() {
    }

    /** Yields the codes found, or an empty list when the frame holds none that can be read. */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            Image media = image.getMediaImage();
            int width = media.getWidth();
            int height = media.getHeight();
            Image.Plane plane = media.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer().duplicate();
            byte[] luminance = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
                }
            }
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            List<Barcode> barcodes = new ArrayList<>();
            try {
                barcodes.add(new Barcode(new QRCodeReader().decode(bitmap,
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText()));
            } catch (ReaderException e) {
                // no readable QR code in this frame
            }
            return Tasks.forResult(barcodes);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
