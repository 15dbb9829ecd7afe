/*
 * Stand-in for ML Kit's barcode scanner: ZXing decodes every barcode in the image
 * (standin.models.BarcodeFinder), of the formats ML Kit reads. The work is done when process is
 * called; the task's listeners then run on the main thread, as ML Kit's do.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.models.BarcodeFinder;

/**
 * A class with no close method here, unlike ML Kit, where BarcodeScanner is an interface whose
 * close releases the detector.
 */
public class BarcodeScanner {

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
    }

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        try {
            Bitmap bitmap = image.getBitmapInternal();
            List<Barcode> barcodes = new ArrayList<>();
            for (Result code : BarcodeFinder.decodeAll(bitmap)) {
                Integer format = FORMATS.get(code.getBarcodeFormat());
                if (format == null) {
                    continue;
                }
                RectF box = BarcodeFinder.box(code, bitmap.getWidth(), bitmap.getHeight());
                Rect rect = new Rect();
                box.round(rect);
                // The corners are those of the axis-aligned box, so a tilted code gets a
                // rectangle, unlike ML Kit, whose corner points follow the code itself.
                barcodes.add(new Barcode(code.getText(), format, rect, new Point[] {
                    new Point(rect.left, rect.top), new Point(rect.right, rect.top),
                    new Point(rect.right, rect.bottom), new Point(rect.left, rect.bottom)}));
            }
            source.setResult(barcodes);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
