/*
 * Holds a set of text classifier options and the builder that fills them. Setters on the builder
 * store values and return the builder so calls can be chained. autoBuild checks that the three
 * required values were given and then creates the options object. The other three settings default
 * to Optional.empty(). equals, hashCode and toString all cover the same six fields.
 */
package com.google.mediapipe.tasks.text.textclassifier;

import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.List;
import java.util.Optional;

/**
 * equals accepts any TextClassifierOptions, not only this class, and compares it through its
 * accessor methods.
 */
final class AutoValue_TextClassifier_TextClassifierOptions extends TextClassifier.TextClassifierOptions {

  private final BaseOptions baseOptions;

  private final Optional<String> displayNamesLocale;

  private final Optional<Integer> maxResults;

  private final Optional<Float> scoreThreshold;

  private final List<String> categoryAllowlist;

  private final List<String> categoryDenylist;

  /**
   * The constructor does no checks of its own, so it relies on autoBuild having already rejected
   * any null required field.
   */
  private AutoValue_TextClassifier_TextClassifierOptions(
      BaseOptions baseOptions, Optional<String> displayNamesLocale, Optional<Integer> maxResults, Optional<Float> scoreThreshold, List<String> categoryAllowlist, List<String> categoryDenylist) {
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
    if (o instanceof TextClassifier.TextClassifierOptions) {
      TextClassifier.TextClassifierOptions that = (TextClassifier.TextClassifierOptions) o;
      // Every field must match under equals, and the lists must hold equal elements in the same
      // order; two empty Optionals count as equal.
      return this.baseOptions.equals(that.baseOptions())
          && this.displayNamesLocale.equals(that.displayNamesLocale())
          && this.maxResults.equals(that.maxResults())
          && this.scoreThreshold.equals(that.scoreThreshold())
          && this.categoryAllowlist.equals(that.categoryAllowlist())
          && this.categoryDenylist.equals(that.categoryDenylist());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in a fixed order, the running value is multiplied by 1000003 and then XORed
    // with that field's hash, and int overflow simply wraps. For example, after the first field
    // with hash 5 the value is 1000003 ^ 5.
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
    return "TextClassifierOptions{"
        + "baseOptions=" + baseOptions + ", "
        + "displayNamesLocale=" + displayNamesLocale + ", "
        + "maxResults=" + maxResults + ", "
        + "scoreThreshold=" + scoreThreshold + ", "
        + "categoryAllowlist=" + categoryAllowlist + ", "
        + "categoryDenylist=" + categoryDenylist
        + "}";
  }

  static final class Builder extends TextClassifier.TextClassifierOptions.Builder {
    private BaseOptions baseOptions;
    /**
     * The optional settings start empty, so any setting that is never set reads as
     * Optional.empty() rather than null.
     */
    private Optional<String> displayNamesLocale = Optional.empty();
    private Optional<Integer> maxResults = Optional.empty();
    private Optional<Float> scoreThreshold = Optional.empty();
    /**
     * The required fields start null, and autoBuild treats null as never set.
     */
    private List<String> categoryAllowlist;
    private List<String> categoryDenylist;
    Builder() {
    }

    @Override
    TextClassifier.TextClassifierOptions autoBuild() {
      // Each missing name is appended with a leading space. If both lists are unset, the message
      // is "Missing required properties: categoryAllowlist categoryDenylist".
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
      return new AutoValue_TextClassifier_TextClassifierOptions(
          baseOptions, displayNamesLocale, maxResults, scoreThreshold, categoryAllowlist, categoryDenylist);
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      // Rejecting null here means a null seen later in autoBuild can only mean the setter was
      // never called.
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setCategoryAllowlist(List<String> categoryAllowlist) {
      if (categoryAllowlist == null) {
        throw new NullPointerException("Null categoryAllowlist");
      }
      // The caller's list reference is stored as is, so later changes made through that reference
      // show up in the built options.
      this.categoryAllowlist = categoryAllowlist;
      return this;
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setCategoryDenylist(List<String> categoryDenylist) {
      if (categoryDenylist == null) {
        throw new NullPointerException("Null categoryDenylist");
      }
      this.categoryDenylist = categoryDenylist;
      return this;
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setDisplayNamesLocale(String displayNamesLocale) {
      // Optional.of throws NullPointerException on null, so null cannot be used to clear a setting
      // back to empty.
      this.displayNamesLocale = Optional.of(displayNamesLocale);
      return this;
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setMaxResults(Integer maxResults) {
      // A null Integer fails here through Optional.of, and no range check is made on the value.
      this.maxResults = Optional.of(maxResults);
      return this;
    }

    @Override
    public TextClassifier.TextClassifierOptions.Builder setScoreThreshold(Float scoreThreshold) {
      // A null Float also fails through Optional.of, and the threshold value itself is not bounded
      // here.
      this.scoreThreshold = Optional.of(scoreThreshold);
      return this;
    }

  }

}
