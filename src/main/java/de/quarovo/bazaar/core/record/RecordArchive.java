/*
 * Keeps trade records bucketed by UTC hour, day, month and year in one map, which is saved and
 * read whole with Java serialization. load must run first: it builds the archive, reads the file
 * and publishes the archive as the shared instance that getInstance returns. Each added trade
 * lands in four buckets at once. Reads either look up one bucket by its date key or walk back from
 * the current time, summing the buckets that exist. All map access holds the archive's lock.
 */
package de.quarovo.bazaar.core.record;

import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.bazaar.core.record.Record.TimeUnit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.function.ToDoubleFunction;

/**
 * The records of every hour, day, month and year in which something was traded, in UTC. Kept in
 * records/records.dat under the data folder: a Java-serialized HashMap from "yyyy", "yyyy-M",
 * "yyyy-M-d" and "yyyy-M-d-H" to its Record.
 */
public class RecordArchive {

	/**
	 * Only load writes this, under the class lock, while getInstance reads it without a lock;
	 * volatile lets readers see the new archive.
	 */
	private static volatile RecordArchive instance;

	private final File file;
	/**
	 * Not final because load swaps in the map read from disk; after that, the map is only read and
	 * grown under this object's lock.
	 */
	private HashMap<String, Record> records = new HashMap<>();

	private RecordArchive(final File file) {
		this.file = file;
	}

	/**
	 * The archive made by load, null before load was called.
	 */
	public static RecordArchive getInstance() {
		return instance;
	}

	/**
	 * Replaces the instance by the archive kept in the data folder. When the file cannot be read,
	 * the archive starts empty.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized RecordArchive load(final File dataFolder) {
		RecordArchive archive = new RecordArchive(new File(new File(dataFolder, "records"), "records.dat"));
		if (archive.file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(Files.newInputStream(archive.file.toPath())))) {
				// The cast checks only that the object is a HashMap; its keys and values are not
				// checked here.
				archive.records = (HashMap<String, Record>) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException ex) {
				// On any of these failures records stays the empty map, and the next save replaces
				// the unreadable file with it.
				System.err.println("Could not read records from " + archive.file + ": " + ex.getLocalizedMessage());
			}
		}
		return instance = archive;
	}

	/**
	 * Writes the archive to its file.
	 */
	public synchronized void save() {
		try {
			Files.createDirectories(file.getParentFile().toPath());
			try (ObjectOutputStream out = new ObjectOutputStream(
					new BufferedOutputStream(Files.newOutputStream(file.toPath())))) {
				// Each Record serializes under its own lock, and this lock keeps new buckets from
				// being added meanwhile.
				out.writeObject(records);
			}
		} catch (IOException ex) {
			System.err.println("Could not save records in " + file + ": " + ex.getLocalizedMessage());
		}
	}

	public boolean addRecord(final RecordDataType type, final int amount, final double unitPrice, final int[] cat) {
		return addRecord(type, amount, unitPrice, cat, System.currentTimeMillis());
	}

	/**
	 * Adds the trade to the records of its hour, day, month and year. False (nothing added) for
	 * a missing type, an amount below 1 or fewer than three category numbers.
	 */
	public synchronized boolean addRecord(final RecordDataType type, final int amount, final double unitPrice,
			final int[] cat, final long millis) {
		// A null type or category array is turned away here, before ordinal or copyOf would throw
		// on it.
		if (type == null || amount < 1 || cat == null || cat.length < 3)
			return false;
		// UTC matches getRecordsOfLast, so a bucket written here is found there whatever the
		// server's time zone.
		ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
		// One Record is kept per unit: a trade at hour 14 of day 3 of month 5 in year y goes to
		// "y", "y-5", "y-5-3" and "y-5-3-14".
		for (TimeUnit unit : TimeUnit.values())
			records.computeIfAbsent(key(time, unit), k -> new Record()).add(type, amount, unitPrice, cat);
		return true;
	}

	public synchronized Record getRecord(final int year) {
		// Null when nothing was traded in that bucket; month, day and hour are not zero-padded, as
		// key builds them.
		return records.get(key(year));
	}

	public synchronized Record getRecord(final int year, final int month) {
		return records.get(key(year, month));
	}

	public synchronized Record getRecord(final int year, final int month, final int day) {
		return records.get(key(year, month, day));
	}

	public synchronized Record getRecord(final int year, final int month, final int day, final int hour) {
		return records.get(key(year, month, day, hour));
	}

	public Record[] getRecordsOfLastHours(final int hours) {
		return getRecordsOfLast(TimeUnit.HOUR, hours);
	}

	public Record[] getRecordsOfLastDays(final int days) {
		return getRecordsOfLast(TimeUnit.DAY, days);
	}

	public Record[] getRecordsOfLastMonths(final int months) {
		return getRecordsOfLast(TimeUnit.MONTH, months);
	}

	public Record[] getRecordsOfLastYears(final int years) {
		return getRecordsOfLast(TimeUnit.YEAR, years);
	}

	/**
	 * Index 0 is the current unit, index i the unit i units before it; null where nothing was
	 * traded.
	 */
	private synchronized Record[] getRecordsOfLast(final TimeUnit unit, final int count) {
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		ChronoUnit step;
		switch (unit) {
		case HOUR:
			step = ChronoUnit.HOURS;
			break;
		case DAY:
			step = ChronoUnit.DAYS;
			break;
		case MONTH:
			step = ChronoUnit.MONTHS;
			break;
		case YEAR:
			step = ChronoUnit.YEARS;
			break;
		default:
			throw new IllegalArgumentException("no records for " + unit);
		}
		// A count of 0 or below yields an empty array.
		Record[] result = new Record[Math.max(0, count)];
		for (int i = 0; i < result.length; i++)
			result[i] = records.get(key(now.minus(i, step), unit));
		return result;
	}

	public double getBoughtInstantlyMoneyOfLast(final TimeUnit unit, final int cat, final int sub, final int subsub,
			final int count) {
		// These sums read only the cat.sub.subsub bucket of each record.
		return sum(unit, count, r -> r.getBoughtInstantlyMoney(cat, sub, subsub));
	}

	public int getBoughtInstantlyVolumeOfLast(final TimeUnit unit, final int cat, final int sub, final int subsub,
			final int count) {
		// The sum runs as a double, and the cast truncates it, saturating at Integer.MAX_VALUE for
		// larger totals.
		return (int) sum(unit, count, r -> r.getBoughtInstantlyVolume(cat, sub, subsub));
	}

	public double getSoldInstantlyMoneyOfLast(final TimeUnit unit, final int cat, final int sub, final int subsub,
			final int count) {
		return sum(unit, count, r -> r.getSoldInstantlyMoney(cat, sub, subsub));
	}

	public int getSoldInstantlyVolumeOfLast(final TimeUnit unit, final int cat, final int sub, final int subsub,
			final int count) {
		return (int) sum(unit, count, r -> r.getSoldInstantlyVolume(cat, sub, subsub));
	}

	private double sum(final TimeUnit unit, final int count, final ToDoubleFunction<Record> value) {
		double sum = 0;
		for (Record record : getRecordsOfLast(unit, count))
			if (record != null)
				sum += value.applyAsDouble(record);
		return sum;
	}

	private static String key(final ZonedDateTime time, final TimeUnit unit) {
		switch (unit) {
		case HOUR:
			return key(time.getYear(), time.getMonthValue(), time.getDayOfMonth(), time.getHour());
		case DAY:
			return key(time.getYear(), time.getMonthValue(), time.getDayOfMonth());
		case MONTH:
			return key(time.getYear(), time.getMonthValue());
		case YEAR:
			return key(time.getYear());
		}
		throw new IllegalArgumentException("no records for " + unit);
	}

	private static String key(final int... fields) {
		// fields must hold at least one number; key(y, 5, 3) gives "y-5-3".
		StringBuilder key = new StringBuilder().append(fields[0]);
		for (int i = 1; i < fields.length; i++)
			key.append('-').append(fields[i]);
		return key.toString();
	}

}
