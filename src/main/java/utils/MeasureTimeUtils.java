package utils;

public class MeasureTimeUtils {

  private static final String LOG_PATTERN = "%d ms";

  /**
   * Log result of the time spent
   *
   * @param startTime in nanosecond
   * @param endTime in nanosecond
   * @return spent time formatted in milliseconds
   */
  public static String getSpentMilliseconds(long startTime, long endTime) {
    // Integer division truncates, e.g. 1,999,999 ns formats as "1 ms".
    return String.format(LOG_PATTERN, (endTime - startTime) / 1000000);
  }
}
