/*
 * Declares access to the trade records and to text graphs drawn from them. Single records can be
 * read by year down to hour, and arrays cover the last n units. Money and volume sums run over the
 * last count units for one subsub item, and graph lines come per time unit. getStatisticsOf is the
 * only method with a body, and it only picks which of the four graph methods to call.
 */
package de.quarovo.bazaar.core.dao;

import de.quarovo.bazaar.core.record.Record;
import de.quarovo.bazaar.core.record.Record.RecordDataType;

import java.util.ArrayList;

/**
 * The trade records and the graphs drawn from them.
 */
public interface IStatisticsDAO {

	Record getRecord(int year);

	Record getRecord(int year, int month);

	Record getRecord(int year, int month, int day);

	Record getRecord(int year, int month, int day, int hour, boolean offset);

	boolean addRecord(RecordDataType type, int amount, double unitPrice, int[] cat);

	boolean addRecord(RecordDataType type, int amount, double unitPrice, int[] cat, long millis, boolean offset);

	Record[] getRecordsOfLastHours(int hours);

	Record[] getRecordsOfLastDays(int days);

	Record[] getRecordsOfLastMonths(int months);

	Record[] getRecordsOfLastYears(int years);

	double getBoughtInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count);

	int getBoughtInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count);

	double getSoldInstantlyMoneyOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count);

	int getSoldInstantlyVolumeOfLast(Record.TimeUnit timeUnit, int cat, int sub, int subsub, int count);

	/**
	 * @param ySize the height of the graph in lines
	 */
	ArrayList<String> getStatisticsOfLastHours(int hours, RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub);

	ArrayList<String> getStatisticsOfLastDays(int days, RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub);

	ArrayList<String> getStatisticsOfLastMonths(int months, RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub);

	ArrayList<String> getStatisticsOfLastYears(int years, RecordDataType type, boolean money, int ySize, int cat,
			int sub, int subsub);

	/**
	 * The graph of the last range hours, days, months or years.
	 */
	default ArrayList<String> getStatisticsOf(Record.TimeUnit timeUnit, int range, RecordDataType type, boolean money,
			int yScale, int cat, int sub, int subsub) {
		switch (timeUnit) {
		case HOUR:
			// yScale is passed on as ySize, the graph height in lines, and range becomes the
			// number of hours, days, months or years counted back.
			return getStatisticsOfLastHours(range, type, money, yScale, cat, sub, subsub);
		case DAY:
			return getStatisticsOfLastDays(range, type, money, yScale, cat, sub, subsub);
		case MONTH:
			return getStatisticsOfLastMonths(range, type, money, yScale, cat, sub, subsub);
		case YEAR:
			return getStatisticsOfLastYears(range, type, money, yScale, cat, sub, subsub);
		}
		// Every current TimeUnit constant returns above, so this is reached only for a constant
		// without a case; a null timeUnit fails earlier at the switch with a NullPointerException.
		throw new IllegalArgumentException("no statistics for " + timeUnit);
	}
}
