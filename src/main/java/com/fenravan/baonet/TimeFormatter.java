package com.fenravan.baonet;

import java.io.DataInputStream;

/**
 * Calendar, Vietnamese lunar date (UTC+7) and clock. The instance fields describe the selected
 * date; days are counted as Julian day numbers.
 *
 * /luca.dat, big-endian: short firstYear, short count, then for each lunar year from firstYear:
 * int day number of its new year (lunar 1/1), short month lengths (bit i set = the i-th month of
 * the year, leap month counted, has 30 days, else 29), byte leap month (0 = none, else the number
 * of the month the leap month follows). It holds lunar years 1899-2100; the selected date is kept
 * within 1900-2100.
 * /pt.dat: byte count, then per special day 4 bytes: kind (0 solar day/month, 1 lunar day/month
 * outside a leap month, 2 the day before that lunar day/month), month, day, lucatext id. The first
 * line with that id is the title, the next one the text. The first matching entry wins.
 * /lucatext.txt ids: 1 weekdays from Sunday, 2 the ten stems, 3 the twelve branches, 4 "Tháng",
 * "Năm", "Tuần", "nhuận"; 10 and up the special days.
 */
public final class TimeFormatter
{
    public static int lucaIds[] = new int[200];
    public static StringBuffer lucaStrings[] = new StringBuffer[200];
    // Server time minus device time, in ms
    public static long timerOffset;

    /**
     * Lunar data before this day is never looked up, because select clamps every date into
     * 1900-2100.
     */
    private static final int FIRST_DAY = 2415021; // 1 Jan 1900
    private static final int LAST_DAY = 2488434; // 31 Dec 2100
    private static int firstYear;
    private static int newYears[];
    private static int monthBits[];
    private static byte leapMonths[];
    private static byte specialDays[];

    public int year;
    public int month;
    public int selectedDay;
    public int firstWeekday;
    public int dayText;
    public String lunarText;
    public String titleText;
    public String monthLabel;
    public String yearLabel;
    public String weekLabel;
    public String dateLabel;
    public String startupInfo[] = new String[2];
    private int dayNumber;

    public TimeFormatter()
    {
        // A new formatter starts on the current server-adjusted day.
        setDate(now());
    }

    public static long now()
    {
        return System.currentTimeMillis() + timerOffset;
    }

    /**
     * Each table is read only while it is absent, so a call after releaseTables reloads what was
     * dropped.
     */
    public static void init()
    {
        if(newYears == null)
        {
            loadLucaData("/luca.dat");
        }
        if(specialDays == null)
        {
            loadPtData("/pt.dat");
        }
        if(lucaStrings == null)
        {
            lucaStrings = new StringBuffer[200];
            BaoNetCanvas.loadTextFile("/lucatext.txt", lucaIds, lucaStrings);
        }
    }

    public static void loadLucaData(String path)
    {
        try
        {
            // A missing resource or a short file throws, and the catch keeps whatever tables were
            // there before.
            DataInputStream in = new DataInputStream(TimeFormatter.class.getResourceAsStream(path));
            int first = in.readShort();
            int count = in.readShort();
            int years[] = new int[count];
            int bits[] = new int[count];
            byte leaps[] = new byte[count];
            for(int i = 0; i < count; i++)
            {
                years[i] = in.readInt();
                // Masked so that bit 15 does not sign-extend; a leap year needs 13 month bits.
                bits[i] = in.readShort() & 0xffff;
                leaps[i] = in.readByte();
            }
            in.close();
            firstYear = first;
            monthBits = bits;
            leapMonths = leaps;
            // newYears is assigned last because init tests it, so a failed read is retried on the
            // next init.
            newYears = years;
        }
        catch(Exception e) { }
    }

    public static void loadPtData(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(TimeFormatter.class.getResourceAsStream(path));
            // The count byte is unsigned, so up to 255 entries of 4 bytes each.
            byte table[] = new byte[(in.readByte() & 0xff) * 4];
            in.readFully(table);
            in.close();
            specialDays = table;
        }
        catch(Exception e) { }
    }

    public static void releaseTables()
    {
        newYears = null;
        monthBits = null;
        leapMonths = null;
        specialDays = null;
        lucaStrings = null;
    }

    /**
     * Gregorian leap rule: 1900 gives 28 days, 2000 gives 29.
     */
    public static int daysInMonth(int year, int month)
    {
        if(month == 2)
        {
            return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
        }
        return month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
    }

    /**
     * Unix seconds as "HH:mm dd/MM" in UTC+7, or "" for 0.
     */
    public static String formatTime(int t)
    {
        if(t <= 0)
        {
            return "";
        }
        // Shift to UTC+7 (25200 s); 2440588 is the Julian day number of 1 Jan 1970.
        long s = t + 25200L;
        int date[] = new int[3];
        toDate((int)(s / 86400) + 2440588, date);
        int sec = (int)(s % 86400);
        StringBuffer sb = new StringBuffer(11);
        pad(sb, sec / 3600).append(':');
        pad(sb, sec / 60 % 60).append(' ');
        pad(sb, date[2]).append('/');
        return pad(sb, date[1]).toString();
    }

    public void setDate(long ms)
    {
        // Shift to UTC+7 (25200000 ms), then floor the division so that times before 1970 fall on
        // the previous day.
        long t = ms + 25200000L;
        long days = t / 86400000L;
        // For example, t = -1 gives days 0 with truncating division, so it is corrected to -1.
        if(t < 0 && days * 86400000L != t)
        {
            days--;
        }
        select((int)days + 2440588);
    }

    /**
     * Steps months and years first (the day is clamped to the new month), then days.
     */
    public void moveCursor(int days, int months, int years)
    {
        int y = year + years;
        int m = month + months;
        // Month overflow carries into the year: month 1 with months -1 gives month 12 of the
        // previous year.
        while(m < 1)
        {
            m += 12;
            y--;
        }
        while(m > 12)
        {
            m -= 12;
            y++;
        }
        int d = selectedDay;
        // 31 Jan moved by one month becomes 28 or 29 Feb.
        if(d > daysInMonth(y, m))
        {
            d = daysInMonth(y, m);
        }
        select(toDayNumber(y, m, d) + days);
    }

    /**
     * One value per day of the month: the lunar day, or lunarMonth * 100 + 1 where a lunar month
     * starts.
     */
    public int[] loadDayValues(int year, int month)
    {
        // Days without lunar data keep the value 0.
        int values[] = new int[daysInMonth(year, month)];
        int lunar[] = new int[4];
        int first = toDayNumber(year, month, 1);
        for(int i = 0; i < values.length; i++)
        {
            if(toLunar(first + i, lunar))
            {
                // For example, lunar 1/3 is stored as 301.
                values[i] = lunar[0] == 1 ? lunar[1] * 100 + 1 : lunar[0];
            }
        }
        return values;
    }

    // Weather key of the selected date, yyyyMMdd
    public String getTodayKey()
    {
        // Month and day take two digits each, so month 3, day 5 ends in 0305.
        return String.valueOf(year * 10000 + month * 100 + selectedDay);
    }

    private void select(int dn)
    {
        if(dn < FIRST_DAY)
        {
            dn = FIRST_DAY;
        } else
        if(dn > LAST_DAY)
        {
            dn = LAST_DAY;
        }
        dayNumber = dn;
        int date[] = new int[3];
        toDate(dn, date);
        year = date[0];
        month = date[1];
        selectedDay = date[2];
        // (dn + 1) % 7 is 0 on Sunday, so this is Calendar.DAY_OF_WEEK - 2: Monday 0, Sunday -1
        firstWeekday = (dn + 1) % 7 - 1;
        // (dn + 1) % 7 counts from Sunday, as the weekday lines under id 1 do.
        titleText = text(1, firstWeekday + 1);
        monthLabel = text(4, 0) + " " + month;
        yearLabel = String.valueOf(year);
        dateLabel = text(4, 1) + " " + year + " - " + text(4, 0);
        int lunar[] = new int[4];
        if(toLunar(dn, lunar))
        {
            dayText = lunar[0];
            // Lunar year Y gives stem (Y + 6) % 10 and branch (Y + 8) % 12; for example, 1900
            // gives stem 6 and branch 0.
            lunarText = lunar[0] + "/" + lunar[1] + (lunar[3] != 0 ? " " + text(4, 3) : "") + "}"
                    + text(2, (lunar[2] + 6) % 10) + " " + text(3, (lunar[2] + 8) % 12);
        } else
        {
            dayText = 0;
            lunarText = "";
        }
        int id = specialDay(lunar);
        if(id > 0)
        {
            // The first line of the id is the title and the next line is the text.
            startupInfo[1] = text(id, 0);
            startupInfo[0] = text(id, 1);
            weekLabel = startupInfo[1];
        } else
        {
            startupInfo[1] = null;
            startupInfo[0] = null;
            // ISO week: the week that holds this week's Thursday
            int thursday = dn - dn % 7 + 3;
            toDate(thursday, date);
            weekLabel = text(4, 2) + " " + ((thursday - toDayNumber(date[0], 1, 1)) / 7 + 1);
        }
    }

    // lucatext id of the selected day's special-day entry, or 0
    private int specialDay(int lunar[])
    {
        // Local copy, so a releaseTables call during the loop cannot null it.
        byte table[] = specialDays;
        if(table == null)
        {
            return 0;
        }
        int next[] = new int[4];
        // Kind 2 entries are matched against the lunar date of the next day.
        toLunar(dayNumber + 1, next);
        for(int i = 0; i + 3 < table.length; i += 4)
        {
            int m = table[i + 1];
            int d = table[i + 2];
            int at[] = table[i] == 2 ? next : lunar;
            // Lunar entries never match a day inside a leap month.
            if(table[i] == 0 ? m == month && d == selectedDay : at[3] == 0 && m == at[1] && d == at[0])
            {
                return table[i + 3];
            }
        }
        return 0;
    }

    // lunar = {day, month, year, leap flag}; all 0 when the day is outside the table
    private static boolean toLunar(int dn, int lunar[])
    {
        // Local copies of the tables, so a releaseTables call cannot null them halfway through.
        int years[] = newYears;
        int bits[] = monthBits;
        byte leaps[] = leapMonths;
        lunar[0] = lunar[1] = lunar[2] = lunar[3] = 0;
        if(years == null || bits == null || leaps == null || dn < years[0])
        {
            return false;
        }
        // Searches down from the last year for the latest new year on or before dn. The dn >=
        // years[0] test above guarantees the loop stops at an index of 0 or more.
        int i = years.length - 1;
        while(dn < years[i])
        {
            i--;
        }
        int offset = dn - years[i];
        int leap = leaps[i];
        for(int k = 0; k < (leap == 0 ? 12 : 13); k++)
        {
            int length = 29 + (bits[i] >> k & 1);
            if(offset < length)
            {
                lunar[0] = offset + 1;
                // When the leap month follows month L, index L is that leap month, numbered L, and
                // later indices shift down one. With L = 4, indices 0-3 are months 1-4, index 4 is
                // leap month 4 and index 5 is month 5.
                lunar[1] = leap != 0 && k >= leap ? k : k + 1;
                lunar[2] = firstYear + i;
                lunar[3] = leap != 0 && k == leap ? 1 : 0;
                return true;
            }
            offset -= length;
        }
        // The day lies past the last month of the found year.
        return false;
    }

    /**
     * Gregorian date to Julian day number. Months are counted from March so that the leap day
     * falls at the end of the year; 1 Jan 1900 gives 2415021.
     */
    private static int toDayNumber(int y, int m, int d)
    {
        int a = (14 - m) / 12;
        y += 4800 - a;
        m += 12 * a - 3;
        return d + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    // date = {year, month, day}
    private static void toDate(int dn, int date[])
    {
        // Inverse of toDayNumber.
        int a = dn + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        date[2] = e - (153 * m + 2) / 5 + 1;
        date[1] = m + 3 - 12 * (m / 10);
        date[0] = 100 * b + d - 4800 + m / 10;
    }

    private static String text(int id, int offset)
    {
        StringBuffer strings[] = lucaStrings;
        if(strings != null)
        {
            // Finds the first line with this id; the offset selects one of the lines that follow
            // it. An unknown id gives "".
            for(int i = 0; i + offset < strings.length; i++)
            {
                if(lucaIds[i] == id)
                {
                    return strings[i + offset] == null ? "" : strings[i + offset].toString();
                }
            }
        }
        return "";
    }

    /**
     * Pads 0-9 to two digits; larger values are appended unchanged.
     */
    private static StringBuffer pad(StringBuffer sb, int v)
    {
        if(v < 10)
        {
            sb.append('0');
        }
        return sb.append(v);
    }
}
