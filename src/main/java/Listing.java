public final class Listing {

  // The fields of a movie listing.
  public String synopsis;
  public String showTimes;
  public String runningTime;
  public String cast;
  public String rating;
  public String title;

  public String sourceKey;
  public String genre;

  public Listing() {}

  // Returns the show times or a placeholder.
  public final String getShowTimes() {
    return (showTimes != null ? showTimes : "NA");
  }

  // Returns the rating or a placeholder.
  public final String getRating() {
    return (rating != null ? rating : "NA");
  }

  // Returns the running time or a placeholder.
  public final String getRunningTime() {
    return (runningTime != null ? runningTime : "NA");
  }

  // Returns the cast list, or a placeholder when it is missing or blank.
  public final String getCast() {
    if (cast == null) {
      return "NA";
    }

    // Any run of three empty comma-separated names marks the whole cast as blank, even when real
    // names appear elsewhere in the string.
    int blankIndex = cast.indexOf(", , ,");
    return (blankIndex < 0 ? cast : "NA");
  }

  // Returns the synopsis or a placeholder.
  public final String getSynopsis() {
    return (synopsis != null ? synopsis : "NA");
  }

  // Clears the cached movie fields.
  public final void clear() {
    synopsis = null;
    showTimes = null;
    cast = null;
    runningTime = null;
    sourceKey = null;
    title = null;
    // Runs after the fields are nulled so the dropped strings can be reclaimed in the same
    // collection.
    Runtime.getRuntime().gc();
  }
}
