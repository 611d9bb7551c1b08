package fennevio.apps.undelete.ui.fragments;

public final class StringParseKt {
  // Parses the text as a long, falling back to def when parsing fails.
  public static final long parseLongOrDefault(String value, long def) {
    long result;
    // Any failure, such as null, empty or out-of-range text, yields def; "12" gives 12, "abc"
    // gives def.
    try {
      result = Long.parseLong(value);
    } catch (Throwable e) {
      result = def;
    }

    return result;
  }
}
