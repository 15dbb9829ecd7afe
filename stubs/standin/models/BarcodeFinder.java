/*
 * Stand-in for a barcode model's search of an image (there is no model here): ZXing decodes every
 * barcode in the bitmap, and each code's box is worked out from the points ZXing reports.
 */
package standin.models;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeFinder {

    private BarcodeFinder() {
    }

    /** Every barcode ZXing decodes in the bitmap. */
    public static List<Result> decodeAll(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return Arrays.asList(new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)));
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }

    /**
     * The code's box in an image of the given size: the bounding box of its result points, grown
     * by a quarter for a QR code (its points are the finder pattern centres, inside the symbol),
     * and for a 1D code (its points lie on one scan line) grown to a third of its width in height.
     */
    public static RectF box(Result result, int width, int height) {
        RectF box = null;
        for (ResultPoint point : result.getResultPoints()) {
            if (point == null) {
                continue;
            }
            if (box == null) {
                box = new RectF(point.getX(), point.getY(), point.getX(), point.getY());
            }
            box.union(point.getX(), point.getY());
        }
        if (box == null) {
            // A code with no result points gets the whole image as its box.
            return new RectF(0, 0, width, height);
        }
        if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
            float pad = Math.max(box.width(), box.height()) / 4;
            box.inset(-pad, -pad);
        }
        if (box.height() < box.width() / 3) {
            box.inset(0, (box.height() - box.width() / 3) / 2);
        }
        box.intersect(0, 0, width, height);
        return box;
    }
}
