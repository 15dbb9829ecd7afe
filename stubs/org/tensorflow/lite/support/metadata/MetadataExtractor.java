/*
 * Stand-in for TensorFlow Lite's model metadata reader, over a placeholder model file (see
 * standin.models.PlaceholderModel): the input tensor shape comes from its "# input" line.
 */
package org.tensorflow.lite.support.metadata;

import java.nio.ByteBuffer;

import standin.models.PlaceholderModel;

public class MetadataExtractor {

    private final PlaceholderModel model;

    public MetadataExtractor(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        model = new PlaceholderModel(bytes);
    }

    public int[] getInputTensorShape(int inputIndex) {
        if (inputIndex != 0) {
            throw new IllegalArgumentException("The model has one input tensor, not " + (inputIndex + 1));
        }
        return model.inputShape.clone();
    }
}
