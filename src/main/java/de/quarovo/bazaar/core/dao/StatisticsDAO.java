/*
 * Serves sales statistics by forwarding to the RecordArchive singleton and to RecordStatistics,
 * after normalizing calendar values. Date lookups carry overflowing months into years and surplus
 * days into later months. The hourly lookup can also shift by the UTC offset read through
 * CoreDAO's pl field, wrapping hours, days and months in both directions. Record writes are
 * stamped with the current time or with a given time minus that offset, and the class holds no
 * state beyond its CoreDAO reference.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.bazaar.core.record.RecordArchive;
import de.quarovo.bazaar.core.record.RecordStatistics;

import java.time.Month;
import java.time.Year;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StatisticsDAO implements IStatisticsDAO {

    /**
     * Used only to reach pl.getUTCOffsetMillis() when an offset is requested.
     */
    private final CoreDAO coreDAO;

    public StatisticsDAO(CoreDAO coreDAO) {
        this.coreDAO = coreDAO;
    }

    /**
     * Yearly lookups pass through unchanged.
     */
    @Override
    public Record getRecord(int year) {
        return RecordArchive.getInstance().getRecord(year);
    }

    /**
     * Months above 12 carry into years; for example, (2023, 14) becomes (2024, 2). Values of 0 or
     * less are passed on as they are.
     */
    @Override
    public Record getRecord(int year, int month) {
        while (month > 12) {
            month -= 12;
            year++;
        }
        return RecordArchive.getInstance().getRecord(year, month);
    }

    @Override
    public Record getRecord(int year, int month, int day) {
        // An overflowing month rolls into later years first, so that Month.of gets 1..12.
        while (month > 12) {
            month -= 12;
            year++;
        }
        // Carries surplus days into following months using each month's real length, including
        // leap Februaries. For example, (2024, 2, 31) becomes (2024, 3, 2).
        while (Month.of(month).length(Year.isLeap(year)) < day) {
            day -= Month.of(month).length(Year.isLeap(year));
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }

        return RecordArchive.getInstance().getRecord(year, month, day);
    }

    /**
     * Normalizes in a fixed order: offset, month overflow, hour wrap, then day underflow and
     * overflow, because the hour wrap moves the day and Month.of needs a month from 1 to 12. For
     * example, with a two-hour offset, (2024, 3, 1, 1) becomes hour -1, then hour 23 of day 0,
     * then (2024, 2, 29, 23), since the day loop borrows leap February's 29 days.
     */
    @Override
    public Record getRecord(int year, int month, int day, int hour, boolean offset) {
        if (offset) {
            // toHours truncates, so only whole hours of the offset are subtracted; a 90-minute
            // offset shifts by one hour.
            hour -= TimeUnit.MILLISECONDS.toHours(coreDAO.pl.getUTCOffsetMillis());
        }

        while (month > 12) {
            month -= 12;
            year++;
        }
        // Wraps negative hours into the previous day and hours of 24 or more into the next, which
        // the day loops then normalize.
        while(hour < 0) {
            hour += 24;
            day--;
        }
        while(hour > 23) {
            hour -= 24;
            day++;
        }
        // Borrows the length of the previous month, stepping back a year from January.
        while (day < 1) {
            month--;
            if (month < 1) {
                month = 12;
                year--;
            }
            day += Month.of(month).length(Year.isLeap(year));
        }

        while (Month.of(month).length(Year.isLeap(year)) < day) {
            day -= Month.of(month).length(Year.isLeap(year));
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }
        return RecordArchive.getInstance().getRecord(year, month, day, hour);
    }

    /**
     * Stamps the record with the current time and applies no offset.
     */
    @Override
    public boolean addRecord(RecordDataType type, int amount, double unitPrice, int[] cat) {
        return addRecord(type, amount, unitPrice, cat, System.currentTimeMillis(), false);
    }

    /**
     * Unlike the hourly lookup, this subtracts the exact offset in milliseconds rather than whole
     * hours.
     */
    @Override
    public boolean addRecord(RecordDataType type, int amount, double unitPrice, int[] cat, long millis,
            boolean offset) {
        return RecordArchive.getInstance().addRecord(type, amount, unitPrice, cat,
                millis - (offset ? coreDAO.pl.getUTCOffsetMillis() : 0));
    }

    /**
     * The remaining methods pass their arguments unchanged to the RecordArchive singleton or to
     * the static methods of RecordStatistics.
     */
    @Override
    public Record[] getRecordsOfLastHours(int hours) {
        return RecordArchive.getInstance().getRecordsOfLastHours(hours);
    }

    @Override
    public Record[] getRecordsOfLastDays(int days) {
        return RecordArchive.getInstance().getRecordsOfLastDays(days);
    }

    @Override
    public Record[] getRecordsOfLastMonths(int months) {
        return RecordArchive.getInstance().getRecordsOfLastMonths(months);
    }

    @Override
    public Record[] getRecordsOfLastYears(int years) {
        return RecordArchive.getInstance().getRecordsOfLastYears(years);
    }

    @Override
    public double getBoughtInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count) {
        return RecordArchive.getInstance().getBoughtInstantlyMoneyOfLast(timeUnit, cat, sub, subsub, count);
    }

    @Override
    public int getBoughtInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count) {
        return RecordArchive.getInstance().getBoughtInstantlyVolumeOfLast(timeUnit, cat, sub, subsub, count);
    }

    @Override
    public double getSoldInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count) {
        return RecordArchive.getInstance().getSoldInstantlyMoneyOfLast(timeUnit, cat, sub, subsub, count);
    }

    @Override
    public int getSoldInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count) {
        return RecordArchive.getInstance().getSoldInstantlyVolumeOfLast(timeUnit, cat, sub, subsub, count);
    }

    @Override
    public ArrayList<String> getStatisticsOfLastDays(int count, RecordDataType type, boolean money, int ySize, int cat,
            int sub, int subsub) {
        return RecordStatistics.getStatisticsOfLastDays(count, type, money, ySize, cat, sub, subsub);
    }

    @Override
    public ArrayList<String> getStatisticsOfLastHours(int count, RecordDataType type, boolean money, int ySize, int cat,
            int sub, int subsub) {
        return RecordStatistics.getStatisticsOfLastHours(count, type, money, ySize, cat, sub, subsub);
    }

    @Override
    public ArrayList<String> getStatisticsOfLastMonths(int count, RecordDataType type, boolean money, int ySize, int cat,
            int sub, int subsub) {
        return RecordStatistics.getStatisticsOfLastMonths(count, type, money, ySize, cat, sub, subsub);
    }

    @Override
    public ArrayList<String> getStatisticsOfLastYears(int count, RecordDataType type, boolean money, int ySize, int cat,
            int sub, int subsub) {
        return RecordStatistics.getStatisticsOfLastYears(count, type, money, ySize, cat, sub, subsub);
    }

}
