/*
 * Tests IconRules.choose, which depends only on its arguments: a flag, a calendar, two timestamps,
 * and an event name with its start and end. The tests fix the order in which the choices win.
 * Fixed date ranges beat an event, an event beats the mood icons, and the mood icons come in the
 * order happy, sick, tired, then normal. They also pin each boundary to the millisecond or the
 * minute.
 */
package de.zenlelio.app;

import static de.zenlelio.app.IconRules.DAY;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class IconRulesTest {
  private static Calendar at(int month, int day, int hour, int minute) {
    // The month is given from 1, while Calendar counts from 0. The calendar uses the default time
    // zone.
    return new GregorianCalendar(2027, month - 1, day, hour, minute);
  }

  /** The icon at noon of that day, with a "fire" event over it. */
  private static String withFire(int month, int day) {
    Calendar cal = at(month, day, 12, 0);
    long now = cal.getTimeInMillis();
    // The event spans a day on each side of noon, so only a fixed date can override it.
    return IconRules.choose(true, cal, now, 0L, "fire", now - DAY, now + DAY);
  }

  @Test
  public void fixedDatesWinOverAnEventUpToTheirEdges() {
    assertEquals("fire", withFire(10, 23));
    // Halloween starts on October 24 and runs through the 31st.
    assertEquals("halloween", withFire(10, 24));
    assertEquals("halloween", withFire(10, 31));
    assertEquals("fire", withFire(11, 30));
    // Christmas covers December 1 through the 26th. The surrounding checks show that November 30
    // and December 27 fall outside.
    assertEquals("christmas", withFire(12, 1));
    assertEquals("christmas", withFire(12, 26));
    assertEquals("fire", withFire(12, 27));
    assertEquals("fire", withFire(3, 31));
    // Only April 1 gives "silly".
    assertEquals("silly", withFire(4, 1));
    assertEquals("fire", withFire(4, 2));
  }

  @Test
  public void eventsShowInsideTheirWindowAndSurprisedTwoDaysAtMost() {
    Calendar cal = at(6, 15, 12, 0);
    long now = cal.getTimeInMillis();
    // "surprised" shows for less than two days from its start: at 2 days minus 1 ms it shows, and
    // at exactly 2 days it gives "normal".
    assertEquals("surprised", IconRules.choose(true, cal, now, 0L, "surprised", now - 2 * DAY + 1, now + DAY));
    assertEquals("normal", IconRules.choose(true, cal, now, 0L, "surprised", now - 2 * DAY, now + DAY));
    assertEquals("fire", IconRules.choose(true, cal, now, 0L, "fire", now - 9 * DAY, now + 1));
    // The end is exclusive, so with the end at 1 ms past now the event shows, and with the end
    // equal to now it does not.
    assertEquals("normal", IconRules.choose(true, cal, now, 0L, "fire", now - 9 * DAY, now));
    assertEquals("normal", IconRules.choose(true, cal, now, 0L, "angry", now + 1, now + DAY));
    // Whether an event has started is checked, and "party" is not accepted as an event.
    assertEquals("normal", IconRules.choose(true, cal, now, 0L, "party", now - DAY, now + DAY));
  }

  @Test
  public void happyThenSickThenTiredElseNormal() {
    Calendar night = at(6, 15, 23, 0);
    long now = night.getTimeInMillis();
    // A fourth argument later than the calendar's time gives "happy", even though the third is 20
    // days old.
    assertEquals("happy", IconRules.choose(true, night, now - 20 * DAY, now + 1, "", 0L, 0L));
    assertEquals("sick", IconRules.choose(true, night, now - 14 * DAY, now, "", 0L, 0L));
    // One millisecond short of 14 days does not give "sick", so at 23:00 it falls through to
    // "tired".
    assertEquals("tired", IconRules.choose(true, night, now - 14 * DAY + 1, 0L, "", 0L, 0L));
    // Zero timestamps do not count as old.
    assertEquals("tired", IconRules.choose(true, night, 0L, 0L, "", 0L, 0L));
    assertEquals("tired", IconRules.choose(true, at(6, 15, 6, 59), 0L, 0L, "", 0L, 0L));
    // "tired" covers 23:00 up to 06:59, so 07:00 and 22:59 give "normal".
    assertEquals("normal", IconRules.choose(true, at(6, 15, 7, 0), 0L, 0L, "", 0L, 0L));
    assertEquals("normal", IconRules.choose(true, at(6, 15, 22, 59), 0L, 0L, "", 0L, 0L));
    // With the flag false, the same inputs that gave "happy" give "normal".
    assertEquals("normal", IconRules.choose(false, night, now - 20 * DAY, now + 1, "", 0L, 0L));
  }
}
