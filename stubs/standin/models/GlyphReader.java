/*
 * Stand-in for a character classifier model (there is no model here): the one character in an
 * image is read by comparing it with the characters drawn in the typefaces the machine has
 * (Android's default, bold and monospace faces, and the DejaVu faces where the system has them).
 * The crop and each drawn character are brought to one form: the ink cut tight and stretched to a
 * square of ink shares, blurred a little. The nearest drawn character wins, its score the share of
 * the square where the two agree. The ink is dark on light or light on dark: the side that holds
 * less of the crop's edge, as the box around a glyph has background at its edge. Once stretched,
 * O and 0 differ little; in the regular and monospace faces one may be read for the other.
 */
package standin.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.tensorflow.lite.support.label.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GlyphReader {

    /** Side of the square a glyph is compared in. */
    private static final int SIDE = 32;
    /** Text size the characters are drawn at. */
    private static final float DRAWN_SIZE = 80f;
    /**
     * The templates depend on whether these fonts exist, so the same crop can be read differently
     * from one machine to another, unlike a fixed model.
     */
    private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

    /** The drawn characters: the character, then its square, per typeface. */
    private static List<Object[]> templates;

    private GlyphReader() {
    }

    /** The character read (one of PlaceholderModel.CHARACTERS), with the share that agrees, or null. */
    public static synchronized Category read(Bitmap bitmap) {
        if (templates == null) {
            templates = drawCharacters();
        }
        String best = null;
        float bestDistance = Float.MAX_VALUE;
        float[] glyph = square(bitmap, null);
        if (glyph != null) {
            for (Object[] template : templates) {
                float[] drawn = (float[]) template[1];
                float distance = 0;
                // Summing stops once a template is already no nearer than the best. Because the
                // test is strict, a tie keeps the earlier template: default, bold and monospace
                // faces first, then DejaVu files in name order.
                for (int i = 0; i < glyph.length && distance < bestDistance; i++) {
                    distance += Math.abs(glyph[i] - drawn[i]);
                }
                if (distance < bestDistance) {
                    best = (String) template[0];
                    bestDistance = distance;
                }
            }
        }
        // This is a single category, not a spread over the labels. The score is 1 minus the mean
        // difference per cell: a summed difference of 102.4 over the 1024 cells gives 0.9.
        return best == null ? null : new Category(best, 1 - bestDistance / (SIDE * SIDE));
    }

    /** Each character drawn black on white in each typeface, brought to its square. */
    private static List<Object[]> drawCharacters() {
        List<Typeface> faces = new ArrayList<>(Arrays.asList(Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.MONOSPACE));
        File[] files = DEJAVU.listFiles((folder, name) -> name.matches("DejaVuSans.*\\.ttf") && !name.contains("Oblique"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                faces.add(Typeface.createFromFile(file));
            }
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(DRAWN_SIZE);
        List<Object[]> drawn = new ArrayList<>();
        for (Typeface face : faces) {
            paint.setTypeface(face);
            for (char c : PlaceholderModel.CHARACTERS.toCharArray()) {
                Bitmap bitmap = Bitmap.createBitmap((int) (DRAWN_SIZE * 1.5f), (int) (DRAWN_SIZE * 1.5f), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawText(String.valueOf(c), DRAWN_SIZE / 4, DRAWN_SIZE * 1.15f, paint);
                float[] square = square(bitmap, Boolean.TRUE);
                if (square != null) {
                    drawn.add(new Object[] {String.valueOf(c), square});
                }
            }
        }
        return drawn;
    }

    /**
     * The glyph's ink (the given side of Otsu's threshold, or with darkInk null the side holding less
     * of the edge; specks, and parts of neighbours cut at the edge, left out) within the opaque part
     * of the bitmap (a patch drawn into a larger bitmap leaves the rest transparent), cut tight and
     * stretched to a SIDE x SIDE square of ink shares (0..1, from the grey levels between background
     * and ink); null when there is no ink.
     */
    private static float[] square(Bitmap bitmap, Boolean darkInk) {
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
        if (opaque.isEmpty()) {
            return null;
        }
        bitmap = Bitmap.createBitmap(bitmap, opaque.left, opaque.top, opaque.width(), opaque.height());
        int width = bitmap.getWidth();
        int[] grey = Glyphs.grey(bitmap);
        int threshold = Glyphs.otsu(grey);
        if (darkInk == null) {
            int dark = 0;
            int border = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < width; x++) {
                    if (y == 0 || x == 0 || y == bitmap.getHeight() - 1 || x == width - 1) {
                        border++;
                        dark += grey[y * width + x] <= threshold ? 1 : 0;
                    }
                }
            }
            darkInk = dark * 2 < border;
        }
        List<int[]> parts = Glyphs.components(grey, width, bitmap.getHeight(), threshold, darkInk);
        int largest = 0;
        for (int[] part : parts) {
            largest = Math.max(largest, part[4]);
        }
        Rect glyph = new Rect();
        for (int[] part : parts) {
            boolean atEdge = part[0] == 0 || part[1] == 0 || part[2] == width - 1 || part[3] == bitmap.getHeight() - 1;
            if (part[4] == largest || part[4] * 20 >= largest && !atEdge) {
                glyph.union(part[0], part[1], part[2] + 1, part[3] + 1);
            }
        }
        if (glyph.isEmpty()) {
            return null;
        }
        // The grey levels of ink and background: the means of the two sides of the threshold.
        float[] sums = new float[2];
        int[] counts = new int[2];
        for (int v : grey) {
            int side = (v <= threshold) == darkInk ? 1 : 0;
            sums[side] += v;
            counts[side]++;
        }
        float background = counts[0] == 0 ? (darkInk ? 255 : 0) : sums[0] / counts[0];
        float ink = sums[1] / counts[1];
        float[] square = new float[SIDE * SIDE];
        float[] count = new float[SIDE * SIDE];
        // Each square cell takes the mean ink share of the glyph pixels that fall into it; a glyph
        // smaller than the square is sampled at the cell centres instead.
        for (int y = 0; y < Math.max(glyph.height(), SIDE); y++) {
            for (int x = 0; x < Math.max(glyph.width(), SIDE); x++) {
                int gx = glyph.left + x * glyph.width() / Math.max(glyph.width(), SIDE);
                int gy = glyph.top + y * glyph.height() / Math.max(glyph.height(), SIDE);
                int cell = (y * SIDE / Math.max(glyph.height(), SIDE)) * SIDE + x * SIDE / Math.max(glyph.width(), SIDE);
                square[cell] += Math.max(0, Math.min(1, (grey[gy * width + gx] - background) / (ink - background)));
                count[cell]++;
            }
        }
        for (int i = 0; i < square.length; i++) {
            square[i] /= count[i];
        }
        // Blurred a little, so that a glyph's edge a little further in or out counts for less.
        float[] blurred = new float[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                float total = 0;
                int n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (y + dy >= 0 && y + dy < SIDE && x + dx >= 0 && x + dx < SIDE) {
                            total += square[(y + dy) * SIDE + x + dx];
                            n++;
                        }
                    }
                }
                blurred[y * SIDE + x] = total / n;
            }
        }
        return blurred;
    }
}
