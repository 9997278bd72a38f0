// Stand-in for MediaPipe text tasks (com.google.mediapipe:tasks-text): only the options type, which the project's
// AutoValue_TextClassifier_TextClassifierOptions implements; nothing in the code runs text classification.
package com.google.mediapipe.tasks.text.textclassifier;

import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.List;
import java.util.Optional;

/**
 * The builder here has no public build() that checks the options before autoBuild, and there is no
 * static builder() as in the library.
 */
public final class TextClassifier {
    private TextClassifier() {
    }

    public abstract static class TextClassifierOptions {
        abstract BaseOptions baseOptions();

        abstract Optional<String> displayNamesLocale();

        abstract Optional<Integer> maxResults();

        abstract Optional<Float> scoreThreshold();

        abstract List<String> categoryAllowlist();

        abstract List<String> categoryDenylist();

        public abstract static class Builder {
            public abstract Builder setBaseOptions(BaseOptions value);

            public abstract Builder setDisplayNamesLocale(String value);

            public abstract Builder setMaxResults(Integer value);

            public abstract Builder setScoreThreshold(Float value);

            public abstract Builder setCategoryAllowlist(List<String> value);

            public abstract Builder setCategoryDenylist(List<String> value);

            abstract TextClassifierOptions autoBuild();
        }
    }
}
