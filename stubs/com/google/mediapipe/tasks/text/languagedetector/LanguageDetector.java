// Stand-in for MediaPipe text tasks (com.google.mediapipe:tasks-text): only the options type, which the project's
// AutoValue_LanguageDetector_LanguageDetectorOptions implements; nothing in the code runs language detection.
package com.google.mediapipe.tasks.text.languagedetector;

import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.List;
import java.util.Optional;

/**
 * The builder here has no public build() that checks the options before autoBuild, and there is no
 * static builder() as in the library.
 */
public final class LanguageDetector {
    private LanguageDetector() {
    }

    public abstract static class LanguageDetectorOptions {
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

            abstract LanguageDetectorOptions autoBuild();
        }
    }
}
