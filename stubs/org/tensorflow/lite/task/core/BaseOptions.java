/*
 * Stand-in for TensorFlow Lite's engine options. There is no engine here: the stand-in models do
 * their work in plain Java on the calling thread, so thread counts and delegates change nothing.
 */
package org.tensorflow.lite.task.core;

public final class BaseOptions {

    private BaseOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public Builder setNumThreads(int numThreads) {
            return this;
        }

        public Builder useNnapi() {
            return this;
        }

        public Builder useGpu() {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
