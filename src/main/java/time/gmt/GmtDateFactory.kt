/*
 * Builds GmtDate values from epoch milliseconds with a GMT Calendar in the root locale. It reads
 * each field from that calendar and keeps the calendar's own millisecond value as the timestamp.
 */
package time.gmt

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay as Day
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

public object GmtDateFactory {

  @JvmField
  public val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

  @JvmStatic
  public fun fromTimestamp(timestampInMillis: Long?): GmtDate {
    val calendar: Calendar = Calendar.getInstance(gmtZone, Locale.ROOT)
    // A null timestamp leaves the calendar at the moment it was created, so the result describes
    // the current time.
    if (timestampInMillis != null) {
      calendar.setTimeInMillis(timestampInMillis)
    }
    val seconds: Int = calendar.get(Calendar.SECOND)
    val minutes: Int = calendar.get(Calendar.MINUTE)
    val hours: Int = calendar.get(Calendar.HOUR_OF_DAY)
    // Calendar counts days from Sunday (1); shift so that Monday maps to index 0
    val dayOfWeek: Day =
      Day.values()[((calendar.get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7)]
    val dayOfMonth: Int = calendar.get(Calendar.DAY_OF_MONTH)
    val dayOfYear: Int = calendar.get(Calendar.DAY_OF_YEAR)
    // Calendar.MONTH counts from zero, so January (0) selects the first Month constant.
    val month: Month = Month.values()[calendar.get(Calendar.MONTH)]
    val year: Int = calendar.get(Calendar.YEAR)
    return GmtDate(seconds, minutes, hours, dayOfWeek, dayOfMonth, dayOfYear, month, year, calendar.getTimeInMillis())
  }
}
