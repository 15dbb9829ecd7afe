/*
 * Stand-in for a character detector model (there is no model here): plain image analysis finds
 * the character glyphs in an image. The grey image is split at Otsu's threshold, and the connected
 * components of either side are glyph candidates.
 */
package standin.models;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class Glyphs {

    private Glyphs() {
    }

    /**
     * Boxes around the character glyphs, dark on light or light on dark, in rows or in a column.
     * Specks and components spanning the image (background, padding) are dropped; of the two sides
     * of the threshold, the one whose components cover more is the ink (the other holds the holes
     * of the glyphs); parts of one glyph that overlap across and meet within a row are merged.
     * Each box takes in two pixels around the ink, as a glyph's edge may only partly cover a pixel.
     */
    public static List<RectF> find(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] grey = grey(bitmap);
        int threshold = otsu(grey);
        List<int[]> ink = new ArrayList<>();
        long inkArea = -1;
        for (boolean dark : new boolean[] {true, false}) {
            List<int[]> kept = new ArrayList<>();
            long area = 0;
            for (int[] c : components(grey, width, height, threshold, dark)) {
                int w = c[2] - c[0] + 1;
                int h = c[3] - c[1] + 1;
                if (c[4] >= Math.max(4, width * height / 10000) && w < width * 0.9f && h < height * 0.9f) {
                    kept.add(c);
                    area += (long) w * h;
                }
            }
            if (area > inkArea) {
                ink = kept;
                inkArea = area;
            }
        }
        for (int i = 0; i < ink.size(); i++) {
            for (int j = i + 1; j < ink.size(); j++) {
                int[] a = ink.get(i);
                int[] b = ink.get(j);
                int across = Math.min(a[2], b[2]) - Math.max(a[0], b[0]) + 1;
                int gap = Math.max(a[1], b[1]) - Math.min(a[3], b[3]);
                if (across * 2 >= Math.min(a[2] - a[0], b[2] - b[0]) + 1
                        && gap * 8 < Math.max(a[3] - a[1], b[3] - b[1]) + 1) {
                    ink.set(i, new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                            Math.max(a[2], b[2]), Math.max(a[3], b[3]), a[4] + b[4]});
                    ink.remove(j);
                    i = -1;
                    break;
                }
            }
        }
        List<RectF> boxes = new ArrayList<>();
        for (int[] c : ink) {
            boxes.add(new RectF(Math.max(0, c[0] - 2), Math.max(0, c[1] - 2), Math.min(width, c[2] + 3), Math.min(height, c[3] + 3)));
        }
        return boxes;
    }

    /** Grey levels (0..255) of the bitmap's pixels, row by row. */
    public static int[] grey(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
        }
        return pixels;
    }

    /** Otsu's threshold: grey levels up to it are one class, those above it the other. */
    static int otsu(int[] grey) {
        long[] histogram = new long[256];
        double sum = 0;
        for (int v : grey) {
            histogram[v]++;
            sum += v;
        }
        double sumBelow = 0;
        long below = 0;
        double best = -1;
        int threshold = 0;
        for (int v = 0; v < 256; v++) {
            below += histogram[v];
            sumBelow += v * histogram[v];
            long above = grey.length - below;
            if (below == 0 || above == 0) {
                continue;
            }
            double diff = sumBelow / below - (sum - sumBelow) / above;
            double between = (double) below * above * diff * diff;
            if (between > best) {
                best = between;
                threshold = v;
            }
        }
        return threshold;
    }

    /**
     * 8-connected components of the pixels on one side of the threshold (dark: at or below it),
     * each as {left, top, right, bottom, pixel count}, inclusive.
     */
    static List<int[]> components(int[] grey, int width, int height, int threshold, boolean dark) {
        boolean[] seen = new boolean[grey.length];
        int[] stack = new int[grey.length];
        List<int[]> found = new ArrayList<>();
        for (int start = 0; start < grey.length; start++) {
            if (seen[start] || (grey[start] <= threshold) != dark) {
                continue;
            }
            int[] c = {width, height, -1, -1, 0};
            int size = 0;
            stack[size++] = start;
            seen[start] = true;
            while (size > 0) {
                int p = stack[--size];
                int x = p % width;
                int y = p / width;
                c[0] = Math.min(c[0], x);
                c[1] = Math.min(c[1], y);
                c[2] = Math.max(c[2], x);
                c[3] = Math.max(c[3], y);
                c[4]++;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(height - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(width - 1, x + 1); nx++) {
                        int q = ny * width + nx;
                        if (!seen[q] && (grey[q] <= threshold) == dark) {
                            seen[q] = true;
                            stack[size++] = q;
                        }
                    }
                }
            }
            found.add(c);
        }
        return found;
    }
}
