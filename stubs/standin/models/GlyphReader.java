/*
 * Stand-in for a character classifier model (there is no model here): Tesseract (the system's
 * tesseract-ocr with its English data, through tess4j) reads the one character in an image. The
 * glyph is cut out, drawn black on white at two heights with a white margin, and read as a single
 * character (page segmentation mode 10) and as a single word (mode 8); the character with the
 * highest summed confidence wins. Single glyphs misread more than lines, and each reading misreads
 * different ones, so the readings vote. Whether the ink is the dark or the light side cannot be told
 * from a tight crop, so both are read and the better vote wins.
 */
package standin.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.TessAPI;

import org.tensorflow.lite.support.label.Category;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GlyphReader {

    /** Glyph heights and top/bottom margins the glyph is read at (side margins: SIDE_MARGIN). */
    private static final int[][] SIZES = {{40, 9}, {50, 12}};
    private static final int SIDE_MARGIN = 12;
    private static final int[] PAGE_MODES = {TessPageSegMode.PSM_SINGLE_CHAR, TessPageSegMode.PSM_SINGLE_WORD};

    /** One engine for the process: starting one loads the language data, which is slow. */
    private static TessBaseAPI engine;

    private GlyphReader() {
    }

    /** The character read among those of the whitelist, with Tesseract's confidence, or null. */
    public static synchronized Category read(Bitmap bitmap, String whitelist) {
        TessAPI api = TessAPI.INSTANCE;
        if (engine == null) {
            String dataPath = dataPath();
            engine = api.TessBaseAPICreate();
            if (api.TessBaseAPIInit3(engine, dataPath, "eng") != 0) {
                engine = null;
                throw new IllegalStateException("Tesseract could not load eng.traineddata from " + dataPath);
            }
        }
        api.TessBaseAPISetVariable(engine, "tessedit_char_whitelist", whitelist);
        String best = null;
        float bestVotes = 0;
        for (boolean darkInk : new boolean[] {true, false}) {
            Map<String, Float> votes = new HashMap<>();
            for (int[] size : SIZES) {
                Bitmap glyph = prepare(bitmap, darkInk, size[0], size[1]);
                ByteBuffer image = ByteBuffer.allocateDirect(glyph.getWidth() * glyph.getHeight());
                for (int v : Glyphs.grey(glyph)) {
                    image.put((byte) v);
                }
                image.flip();
                for (int mode : PAGE_MODES) {
                    api.TessBaseAPISetPageSegMode(engine, mode);
                    api.TessBaseAPISetImage(engine, image, glyph.getWidth(), glyph.getHeight(), 1, glyph.getWidth());
                    Pointer text = api.TessBaseAPIGetUTF8Text(engine);
                    String read = text.getString(0, StandardCharsets.UTF_8.name()).trim();
                    api.TessDeleteText(text);
                    if (read.length() == 1) {
                        votes.merge(read, api.TessBaseAPIMeanTextConf(engine) / 100f, Float::sum);
                    }
                }
            }
            for (Map.Entry<String, Float> vote : votes.entrySet()) {
                if (vote.getValue() > bestVotes) {
                    best = vote.getKey();
                    bestVotes = vote.getValue();
                }
            }
        }
        return best == null ? null : new Category(best, bestVotes / (SIZES.length * PAGE_MODES.length));
    }

    /**
     * The glyph black on white, glyphHeight high, with margins: the ink (the given side of Otsu's
     * threshold, specks left out) within the opaque part of the bitmap (a patch drawn into a larger
     * bitmap leaves the rest transparent).
     */
    private static Bitmap prepare(Bitmap bitmap, boolean darkInk, int glyphHeight, int margin) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect opaque = new Rect();
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] >>> 24 != 0) {
                int x = i % bitmap.getWidth();
                int y = i / bitmap.getWidth();
                opaque.union(x, y, x + 1, y + 1);
            }
        }
        Rect glyph = new Rect();
        int[] grey = new int[0];
        int threshold = 0;
        if (!opaque.isEmpty()) {
            bitmap = Bitmap.createBitmap(bitmap, opaque.left, opaque.top, opaque.width(), opaque.height());
            grey = Glyphs.grey(bitmap);
            threshold = Glyphs.otsu(grey);
            List<int[]> parts = Glyphs.components(grey, bitmap.getWidth(), bitmap.getHeight(), threshold, darkInk);
            int largest = 0;
            for (int[] part : parts) {
                largest = Math.max(largest, part[4]);
            }
            for (int[] part : parts) {
                if (part[4] * 20 >= largest) {
                    glyph.union(part[0], part[1], part[2] + 1, part[3] + 1);
                }
            }
        }
        if (glyph.isEmpty()) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int[] ink = new int[glyph.width() * glyph.height()];
        for (int y = 0; y < glyph.height(); y++) {
            for (int x = 0; x < glyph.width(); x++) {
                boolean dark = grey[(glyph.top + y) * bitmap.getWidth() + glyph.left + x] <= threshold;
                ink[y * glyph.width() + x] = dark == darkInk ? Color.BLACK : Color.WHITE;
            }
        }
        int glyphWidth = Math.max(1, Math.round(glyph.width() * (float) glyphHeight / glyph.height()));
        Bitmap out = Bitmap.createBitmap(glyphWidth + 2 * SIDE_MARGIN, glyphHeight + 2 * margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(Bitmap.createBitmap(ink, glyph.width(), glyph.height(), Bitmap.Config.ARGB_8888), null,
                new Rect(SIDE_MARGIN, margin, SIDE_MARGIN + glyphWidth, margin + glyphHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** The tessdata folder: TESSDATA_PREFIX, else Debian's tesseract-ocr folders, newest first. */
    private static String dataPath() {
        List<File> folders = new ArrayList<>();
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null) {
            folders.add(new File(prefix));
            folders.add(new File(prefix, "tessdata"));
        }
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            Arrays.sort(versions, Collections.reverseOrder());
            for (File version : versions) {
                folders.add(new File(version, "tessdata"));
            }
        }
        folders.add(new File("/usr/share/tessdata"));
        for (File folder : folders) {
            if (new File(folder, "eng.traineddata").isFile()) {
                return folder.getPath();
            }
        }
        throw new IllegalStateException("No eng.traineddata found: install tesseract-ocr-eng or set TESSDATA_PREFIX");
    }
}
