package time.gmt

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay as Day

/**
 * Class representing date and time in GMT timezone.
 *
 * @property seconds second of the minute
 * @property minutes minute of the hour
 * @property hours hour of the day
 * @property dayOfWeek the day of week
 * @property dayOfMonth the day of month
 * @property dayOfYear the day of year
 * @property month the month
 * @property year year
 */
public class GmtDate(
  public val seconds: Int,
  public val minutes: Int,
  public val hours: Int,
  public val dayOfWeek: Day,
  public val dayOfMonth: Int,
  public val dayOfYear: Int,
  public val month: Month,
  public val year: Int,
  public val timestamp: Long
) : Comparable<GmtDate> {

  /**
   * Ordering looks only at timestamp, while equals also checks every broken-down field. A date
   * built directly with fields that don't match its timestamp can compare as 0 yet be unequal.
   */
  override fun compareTo(other: GmtDate): Int = timestamp.compareTo(other.timestamp)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GmtDate) return false
    if (seconds != other.seconds) return false
    if (minutes != other.minutes) return false
    if (hours != other.hours) return false
    if (dayOfWeek != other.dayOfWeek) return false
    if (dayOfMonth != other.dayOfMonth) return false
    if (dayOfYear != other.dayOfYear) return false
    if (month != other.month) return false
    if (year != other.year) return false
    if (timestamp != other.timestamp) return false
    return true
  }

  /**
   * Uses exactly the fields equals compares; keep the two in step.
   */
  override fun hashCode(): Int {
    var result: Int = seconds
    result = 31 * result + minutes
    result = 31 * result + hours
    result = 31 * result + dayOfWeek.hashCode()
    result = 31 * result + dayOfMonth
    result = 31 * result + dayOfYear
    result = 31 * result + month.hashCode()
    result = 31 * result + year
    result = 31 * result + timestamp.hashCode()
    return result
  }

  override fun toString(): String =
    "GMTDate(seconds=$seconds, minutes=$minutes, hours=$hours, dayOfWeek=$dayOfWeek, dayOfMonth=$dayOfMonth, " +
      "dayOfYear=$dayOfYear, month=$month, year=$year, timestamp=$timestamp)"

  public companion object {

    /**
     * Timestamp 0 is the Unix epoch, 1970-01-01 00:00:00 GMT.
     */
    public val ERA: GmtDate = GmtDateFactory.fromTimestamp(0)
  }
}
