/*
 * Holds a fixed set of language detector options, built through the nested Builder. The Builder's
 * setters record values, and autoBuild checks that the three required properties were set before
 * passing all six to the private constructor. The three Optional properties start empty, so
 * callers may leave them unset. equals, hashCode and toString cover all six properties, so two
 * option objects with equal values compare equal and hash alike.
 */
package com.google.mediapipe.tasks.text.languagedetector;

import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.text.languagedetector.LanguageDetector.LanguageDetectorOptions;

import java.util.List;
import java.util.Optional;

final class AutoValue_LanguageDetector_LanguageDetectorOptions extends LanguageDetectorOptions {

  private final BaseOptions baseOptions;

  private final Optional<String> displayNamesLocale;

  private final Optional<Integer> maxResults;

  private final Optional<Float> scoreThreshold;

  private final List<String> categoryAllowlist;

  private final List<String> categoryDenylist;

  private AutoValue_LanguageDetector_LanguageDetectorOptions(
      BaseOptions baseOptions,
      Optional<String> displayNamesLocale,
      Optional<Integer> maxResults,
      Optional<Float> scoreThreshold,
      List<String> categoryAllowlist,
      List<String> categoryDenylist) {
    // Stores the arguments as given, without copying the lists; null checks are done by the
    // Builder, which is the only caller since the constructor is private.
    this.baseOptions = baseOptions;
    this.displayNamesLocale = displayNamesLocale;
    this.maxResults = maxResults;
    this.scoreThreshold = scoreThreshold;
    this.categoryAllowlist = categoryAllowlist;
    this.categoryDenylist = categoryDenylist;
  }

  @Override
  BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  List<String> categoryAllowlist() {
    return categoryAllowlist;
  }

  @Override
  List<String> categoryDenylist() {
    return categoryDenylist;
  }

  @Override
  Optional<String> displayNamesLocale() {
    return displayNamesLocale;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LanguageDetectorOptions, not only this class, and compares each property through
    // the other object's accessors.
    if (o instanceof LanguageDetectorOptions) {
      LanguageDetectorOptions that = (LanguageDetectorOptions) o;
      return (this.baseOptions.equals(that.baseOptions()))
          && (this.displayNamesLocale.equals(that.displayNamesLocale()))
          && (this.maxResults.equals(that.maxResults()))
          && (this.scoreThreshold.equals(that.scoreThreshold()))
          && (this.categoryAllowlist.equals(that.categoryAllowlist()))
          && (this.categoryDenylist.equals(that.categoryDenylist()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each step multiplies by 1000003 and then XORs in the next property's hash,
    // in field order. For example, after the first property h$ equals 1000003 ^
    // baseOptions.hashCode(). Int overflow wraps silently, which is harmless for a hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseOptions.hashCode();
    h$ *= 1000003;
    h$ ^= displayNamesLocale.hashCode();
    h$ *= 1000003;
    h$ ^= maxResults.hashCode();
    h$ *= 1000003;
    h$ ^= scoreThreshold.hashCode();
    h$ *= 1000003;
    h$ ^= categoryAllowlist.hashCode();
    h$ *= 1000003;
    h$ ^= categoryDenylist.hashCode();
    return h$;
  }

  @Override
  Optional<Integer> maxResults() {
    return maxResults;
  }

  @Override
  Optional<Float> scoreThreshold() {
    return scoreThreshold;
  }

  @Override
  public String toString() {
    return "LanguageDetectorOptions{"
        + "baseOptions=" + baseOptions + ", "
        + "displayNamesLocale=" + displayNamesLocale + ", "
        + "maxResults=" + maxResults + ", "
        + "scoreThreshold=" + scoreThreshold + ", "
        + "categoryAllowlist=" + categoryAllowlist + ", "
        + "categoryDenylist=" + categoryDenylist
        + "}";
  }

  static final class Builder extends LanguageDetectorOptions.Builder {
    private BaseOptions baseOptions;
    /**
     * Unset optional properties stay Optional.empty() rather than null, so equals and hashCode can
     * call methods on them without null checks.
     */
    private Optional<String> displayNamesLocale = Optional.empty();
    private Optional<Integer> maxResults = Optional.empty();
    private Optional<Float> scoreThreshold = Optional.empty();
    private List<String> categoryAllowlist;
    private List<String> categoryDenylist;
    Builder() {
    }
    @Override
    LanguageDetectorOptions autoBuild() {
      // Each required property that is still null adds its name with a leading space. If both
      // lists are unset, for example, the message reads "Missing required properties:
      // categoryAllowlist categoryDenylist".
      String missing = "";
      if (baseOptions == null) {
        missing += " baseOptions";
      }
      if (categoryAllowlist == null) {
        missing += " categoryAllowlist";
      }
      if (categoryDenylist == null) {
        missing += " categoryDenylist";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LanguageDetector_LanguageDetectorOptions(
          baseOptions,
          displayNamesLocale,
          maxResults,
          scoreThreshold,
          categoryAllowlist,
          categoryDenylist);
    }
    @Override
    public LanguageDetectorOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      // Required setters reject null right away, so autoBuild's null checks can only mean the
      // setter was never called.
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public LanguageDetectorOptions.Builder setCategoryAllowlist(List<String> categoryAllowlist) {
      if (categoryAllowlist == null) {
        throw new NullPointerException("Null categoryAllowlist");
      }
      this.categoryAllowlist = categoryAllowlist;
      return this;
    }
    @Override
    public LanguageDetectorOptions.Builder setCategoryDenylist(List<String> categoryDenylist) {
      if (categoryDenylist == null) {
        throw new NullPointerException("Null categoryDenylist");
      }
      this.categoryDenylist = categoryDenylist;
      return this;
    }
    @Override
    public LanguageDetectorOptions.Builder setDisplayNamesLocale(String displayNamesLocale) {
      // Optional.of throws NullPointerException for null, so a null locale fails here rather than
      // being treated as unset. Once set, the value cannot be cleared back to empty.
      this.displayNamesLocale = Optional.of(displayNamesLocale);
      return this;
    }
    @Override
    public LanguageDetectorOptions.Builder setMaxResults(Integer maxResults) {
      // As with the locale, a null Integer throws here, and the value must be set to a non-null
      // Integer.
      this.maxResults = Optional.of(maxResults);
      return this;
    }
    @Override
    public LanguageDetectorOptions.Builder setScoreThreshold(Float scoreThreshold) {
      this.scoreThreshold = Optional.of(scoreThreshold);
      return this;
    }
  }

}
