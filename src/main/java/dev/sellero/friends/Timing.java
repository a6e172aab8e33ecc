/*
 * Computes program day numbers, stages, day filters and epoch-millisecond trigger times, with
 * every current-time query reading the shared clock so that a different Clock can be installed in
 * its place.
 */
package dev.sellero.friends;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public final class Timing {
  /**
   * Package-visible and mutable so another Clock can be assigned; now, date and localTime all read
   * it.
   */
  static Clock clock = Clock.systemUTC();
  private Timing() {}
  static long now() { return clock.millis(); }
  static LocalDate date(ZoneId zone) { return LocalDate.now(clock.withZone(zone)); }
  static LocalTime localTime(ZoneId zone) { return LocalTime.now(clock.withZone(zone)); }
  /**
   * Counts inclusively: a target equal to start gives 1 and the next day gives 2; a gap beyond int
   * range throws ArithmeticException.
   */
  public static int day(LocalDate start, LocalDate target) { return Math.toIntExact(ChronoUnit.DAYS.between(start, target)) + 1; }
  /**
   * Days below 1 or above 60 give stage 0; for example, day 7 gives 1, day 8 gives 2 and day 29
   * gives 3.
   */
  public static int stage(int day) { return day < 1 || day > 60 ? 0 : day <= 7 ? 1 : day <= 28 ? 2 : 3; }
  /**
   * parity must not be null, and any value other than all, odd or even never matches; for example,
   * day 3 with odd passes.
   */
  public static boolean applies(int day, int minimum, int maximum, String parity) { return day >= minimum && day <= maximum && (parity.equals("all") || parity.equals(day % 2 == 1 ? "odd" : "even")); }
  // A reminder is shifted by `after` days and fires one hour before the given time of day.
  public static long time(LocalDate day, String at, ZoneId zone, boolean reminder, int after) { ZonedDateTime time = day.plusDays(reminder ? after : 0L).atTime(LocalTime.parse(at)).atZone(zone); if (reminder) time = time.minusHours(1L); return time.toInstant().toEpochMilli(); }
  public static String phase(int day) { return "\u4e2a\u4eba\u65e5\u7a0b"; }
}
