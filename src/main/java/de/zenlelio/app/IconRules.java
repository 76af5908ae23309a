/*
 * Pure rule that maps the date, usage timestamps and stored event to an icon name. Checks run in
 * order: fixed dates, then the event, the welcome window, two weeks without use, night hours, and
 * otherwise "normal".
 */
package de.zenlelio.app;

import java.util.Calendar;

public final class IconRules {
  public static final String[] ICONS = {
      "normal", "tired", "halloween", "christmas", "surprised", "happy", "silly", "angry", "fire", "sick"
  };
  public static final long DAY = 24L * 60L * 60L * 1000L;

  public static String choose(boolean enabled, Calendar cal, long lastUse, long welcomeUntil, String eventIcon, long eventStart, long eventEnd) {
    if (!enabled) return "normal";
    long now = cal.getTimeInMillis();
    // MONTH is zero-based, hence +1: October 24–31 gives halloween, December 1–26 christmas, April
    // 1 silly.
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DAY_OF_MONTH);

    if (month == 10 && day >= 24) return "halloween";
    if (month == 12 && day <= 26) return "christmas";
    if (month == 4 && day == 1) return "silly";

    boolean eventAllowed = "surprised".equals(eventIcon) || "angry".equals(eventIcon) || "fire".equals(eventIcon);
    long eventVisibleUntil =
        "surprised".equals(eventIcon) ? Math.min(eventEnd, eventStart + 2L * DAY) : eventEnd;
    if (eventAllowed && now >= eventStart && now < eventVisibleUntil) return eventIcon;
    if (now < welcomeUntil) return "happy";
    if (lastUse > 0 && now - lastUse >= 14L * DAY) return "sick";

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    // "tired" covers 23:00 through 06:59.
    return hour >= 23 || hour < 7 ? "tired" : "normal";
  }

  private IconRules() {}
}
