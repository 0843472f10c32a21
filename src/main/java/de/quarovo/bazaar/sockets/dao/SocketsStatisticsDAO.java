/*
 * Queries and stores bazaar trade statistics through the SocketsCoreDAO, one
 * BazaarComputablePacket per call. The getRecord overloads first roll calendar fields that are out
 * of range into a valid year, month, day and hour, optionally shifted by the UTC offset that
 * coreDAO.pl reports, and then send the normalized date. The getRecordsOfLast and
 * getStatisticsOfLast methods reuse setDate for their time span, putting the count in the field of
 * the chosen unit and zeros everywhere else. Write calls and numeric queries replace a null reply
 * with a fixed default.
 */
package de.quarovo.bazaar.sockets.dao;

import de.quarovo.bazaar.core.dao.IStatisticsDAO;
import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket;
import de.quarovo.bazaar.sockets.packets.computable.BazaarComputablePacket.Computable;

import java.time.Month;
import java.time.Year;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class SocketsStatisticsDAO implements IStatisticsDAO {

	private final SocketsCoreDAO coreDAO;
	
	public SocketsStatisticsDAO(SocketsCoreDAO coreDAO) {
		this.coreDAO = coreDAO;
	}
	
	@Override
	public Record getRecord(int year) {
		// Only the year counts here; month, day and hour are sent as 0.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_YEARLY_RECORD)
				.setDate(year, 0, 0, 0));
	}

	@Override
	public Record getRecord(int year, int month) {
		// This rolls whole years out of the month, so month 14 of year Y becomes month 2 of year
		// Y+1. Months below 1 are sent unchanged.
		while(month > 12) {
			year++;
			month -= 12;
		}
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_MONTHLY_RECORD)
				.setDate(year, month, 0, 0));
	}

	@Override
	public Record getRecord(int year, int month, int day) {
		// Months are normalized first because the day loop below calls Month.of, which throws
		// DateTimeException for any value outside 1 to 12.
		while(month > 12) {
			year++;
			month -= 12;
		}
		// carry overflowing days into the following months
		while(Month.of(month).length(Year.isLeap(year)) < day) {
        	// For example, day 30 of month 2 in a non-leap year runs 2 days past the month's 28,
        	// so it becomes day 2 of month 3. Leap status is checked again on each pass because
        	// the year can change.
        	day -= Month.of(month).length(Year.isLeap(year));
        	month += 1;
        	
        	if(month > 12) {
        		year += 1;
        		month -= 12;
        	}
		}
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_DAILY_RECORD)
				.setDate(year, month, day, 0));
	}

	@Override
	public Record getRecord(int year, int month, int day, int hour, boolean offset) {
        // With offset set, the UTC offset is converted to whole hours and subtracted. toHours
        // truncates, so an offset of five and a half hours shifts by 5. For example, an offset of
        // 2 hours turns hour 1 into -1, and the loops below make that hour 23 of the previous day.
        if(offset)
       		hour -= TimeUnit.MILLISECONDS.toHours(coreDAO.pl.getUTCOffsetMillis());
        while(month > 12) {
        	year += 1;
        	month -= 12;
        }
        // normalize hours out of 0..23 into the previous or next day, then the days
        while(hour < 0) {
        	hour += 24;
        	day -= 1;
        }
        while(hour > 23) {
        	hour -= 24;
        	day += 1;
        }
        // This borrows the length of the previous month, wrapping to month 12 of the previous
        // year, so day 0 of month 1 becomes day 31 of month 12 in year minus one.
        while(day < 1) {
        	month -= 1;
        	if(month < 1) {
        		year -= 1;
        		month += 12;
        	}
        	day += Month.of(month).length(Year.isLeap(year));
        }
        // This is the same forward carry as in the daily overload. It runs after the backward
        // borrow, so a day pushed past the month end by the hour loop is corrected too.
        while(Month.of(month).length(Year.isLeap(year)) < day) {
        	day -= Month.of(month).length(Year.isLeap(year));
        	month += 1;
        	
        	if(month > 12) {
        		year += 1;
        		month -= 12;
        	}
        }
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_HOURLY_RECORD)
				.setDate(year, month, day, hour));
	}

	@Override
	public boolean addRecord(Record.RecordDataType type, int amount, double unitPrice, int[] cat) {
		// cat must hold at least three entries, or the indexing throws
		// ArrayIndexOutOfBoundsException. A null reply counts as false.
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.ADD_RECORD)
				.setRecordDataType(type)
				.setAmount(amount)
				.setPrice(unitPrice)
				.setCat(cat[0], cat[1], cat[2]))).orElse(false);
	}

	@Override
	public boolean addRecord(Record.RecordDataType type, int amount, double unitPrice, int[] cat, long millis, boolean offset) {
		return (Boolean) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.ADD_RECORD_AT)
				.setRecordDataType(type)
				.setAmount(amount)
				.setPrice(unitPrice)
				.setCat(cat[0], cat[1], cat[2])
				.setId(millis + (offset ? -coreDAO.pl.getUTCOffsetMillis() : 0)))).orElse(false);
	}

	@Override
	public Record[] getRecordsOfLastHours(int hours) {
		// The span sits in the hour slot of setDate with the other fields at zero. The day, month
		// and year variants below use their own slots in the same way.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_RECORDS_OF_LAST_HOURS)
				.setDate(0, 0, 0, hours));
	}

	@Override
	public Record[] getRecordsOfLastDays(int days) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_RECORDS_OF_LAST_DAYS)
				.setDate(0, 0, days, 0));
	}

	@Override
	public Record[] getRecordsOfLastMonths(int months) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_RECORDS_OF_LAST_MONTHS)
				.setDate(0, months, 0, 0));
	}

	@Override
	public Record[] getRecordsOfLastYears(int years) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_RECORDS_OF_LAST_YEARS)
				.setDate(years, 0, 0, 0));
	}

	@Override
	public double getBoughtInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int amount, int cat, int sub, int subsub) {
		// A null reply becomes Double.MIN_VALUE, the smallest positive double, not zero;
		// getSoldInstantlyMoneyOfLast does the same.
		return (Double) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.GET_BOUGHT_INSTANTLY_MONEY_OF_LAST)
				.setTimeUnit(timeUnit)
				.setAmount(amount)
				.setCat(cat, sub, subsub))).orElse(Double.MIN_VALUE);
	}

	@Override
	public int getBoughtInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int amount, int cat, int sub, int subsub) {
		// A null reply becomes Integer.MIN_VALUE; getSoldInstantlyVolumeOfLast does the same.
		return (Integer) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.GET_BOUGHT_INSTANTLY_VOLUME_OF_LAST)
				.setTimeUnit(timeUnit)
				.setAmount(amount)
				.setCat(cat, sub, subsub))).orElse(Integer.MIN_VALUE);
	}

	@Override
	public double getSoldInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int amount, int cat, int sub, int subsub) {
		return (Double) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.GET_SOLD_INSTANTLY_MONEY_OF_LAST)
				.setTimeUnit(timeUnit)
				.setAmount(amount)
				.setCat(cat, sub, subsub))).orElse(Double.MIN_VALUE);
	}

	@Override
	public int getSoldInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int amount, int cat, int sub, int subsub) {
		return (Integer) Optional.ofNullable(coreDAO.get(new BazaarComputablePacket<>(Computable.GET_SOLD_INSTANTLY_VOLUME_OF_LAST)
				.setTimeUnit(timeUnit)
				.setAmount(amount)
				.setCat(cat, sub, subsub))).orElse(Integer.MIN_VALUE);
	}

	@Override
	public ArrayList<String> getStatisticsOfLastDays(int days, Record.RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub) {
		// ySize is carried in the amount slot and the money flag in the boolean slot, with days in
		// the day field of setDate. The list is returned with no null fallback.
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_STATISTICS_OF_LAST_DAYS)
				.setRecordDataType(type)
				.setDate(0, 0, days, 0)
				.setBool(money)
				.setAmount(ySize)
				.setCat(cat, sub, subsub));
	}

	@Override
	public ArrayList<String> getStatisticsOfLastHours(int hours, Record.RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_STATISTICS_OF_LAST_HOURS)
				.setRecordDataType(type)
				.setDate(0, 0, 0, hours)
				.setBool(money)
				.setAmount(ySize)
				.setCat(cat, sub, subsub));
	}

	@Override
	public ArrayList<String> getStatisticsOfLastMonths(int months, Record.RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_STATISTICS_OF_LAST_MONTHS)
				.setRecordDataType(type)
				.setDate(0, months, 0, 0)
				.setBool(money)
				.setAmount(ySize)
				.setCat(cat, sub, subsub));
	}

	@Override
	public ArrayList<String> getStatisticsOfLastYears(int years, Record.RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub) {
		return coreDAO.get(new BazaarComputablePacket<>(Computable.GET_STATISTICS_OF_LAST_YEARS)
				.setRecordDataType(type)
				.setDate(years, 0, 0, 0)
				.setBool(money)
				.setAmount(ySize)
				.setCat(cat, sub, subsub));
	}

}
