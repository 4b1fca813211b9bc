/*
 * Maps the integer severity a Result carries to a printed name through a fixed table, so that a
 * Result's text can lead with a word instead of a number.
 */
package ch.nic.reg.delegation;

/**
 * Names of the severities a Result carries
 */
public final class Severity {

  private static final String[] NAMES = {"OK", "INFO", "WARNING", "ERROR", "FATAL"};

  /**
   * Name of a severity: 0 ok, 1 info, 2 warning, 3 error and 4 the gravest error; any other value
   * is given as its number.
   * @param severity
   * @return name of the severity
   */
  public static String toString(int severity) {
    // Negative values and values past the table, such as 7, fall through and are printed as their
    // digits, "7".
    if (severity >= 0 && severity < NAMES.length) {
      return NAMES[severity];
    }
    return Integer.toString(severity);
  }
}
