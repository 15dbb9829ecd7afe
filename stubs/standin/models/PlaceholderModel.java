/*
 * Stand-in for a model file's contents (there is no model engine here): a placeholder model is
 * UTF-8 text whose "# input 1 H W 3" line gives the input tensor shape and whose other non-empty
 * lines are its labels, in index order. The labels choose the work the TensorFlow Lite stand-ins
 * do for the model.
 */
package standin.models;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PlaceholderModel {

    /** The work a model's labels ask for. */
    public enum Kind { BARCODE_REGIONS, BLUR, CHAR_BOXES, CHARS }

    /** The labels of a character classifier model, in index order. */
    public static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public final List<String> labels = new ArrayList<>();
    public final int[] inputShape = {1, 224, 224, 3};

    public PlaceholderModel(byte[] bytes) {
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String text = line.trim();
            if (text.startsWith("#")) {
                String[] fields = text.substring(1).trim().split("\\s+");
                if (fields.length == 5 && fields[0].equals("input")) {
                    for (int i = 0; i < 4; i++) {
                        inputShape[i] = Integer.parseInt(fields[i + 1]);
                    }
                }
            } else if (!text.isEmpty()) {
                labels.add(text);
            }
        }
    }

    public static PlaceholderModel fromAsset(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return new PlaceholderModel(in.readAllBytes());
        }
    }

    public static PlaceholderModel fromFile(File file) throws IOException {
        return new PlaceholderModel(Files.readAllBytes(file.toPath()));
    }

    public Kind kind() {
        Set<String> set = new HashSet<>(labels);
        Set<String> characters = new HashSet<>();
        for (char c : CHARACTERS.toCharArray()) {
            characters.add(String.valueOf(c));
        }
        if (labels.size() == 2 && set.equals(Set.of("qr_code", "bar_code"))) {
            return Kind.BARCODE_REGIONS;
        } else if (labels.size() == 2 && set.equals(Set.of("blurry", "sharp"))) {
            return Kind.BLUR;
        } else if (labels.equals(List.of("char"))) {
            return Kind.CHAR_BOXES;
        } else if (labels.size() == 36 && set.equals(characters)) {
            return Kind.CHARS;
        }
        throw new IllegalArgumentException("No work is known for a model with the labels " + labels);
    }
}
