/*
 * Renders a series of bazaar records as a text chart built from full-width characters, returned as
 * one string per row. The public methods fetch the records of the last hours, days, months or
 * years from the RecordArchive singleton, optionally narrowed by cat, sub and subsub, and pass
 * them to getStatistics. getStatistics sets the IThread context, then the money flag picks
 * doubleStatistic (money sums) or intStatistic (volumes), which turn each record into one number.
 * createStatistics lays those numbers out on a grid with value labels, an x axis with numbered
 * ticks and X marks, trims empty left columns with move and maps the characters to full width. The
 * static fullWidthChars map is filled once at class initialisation and only read afterwards.
 */
package de.quarovo.bazaar.core.record;

import de.quarovo.bazaar.core.record.Record.RecordDataType;
import de.quarovo.ithread.IThread;
import de.quarovo.misc.MathsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Function;

public class RecordStatistics {
	
	/**
	 * Maps half-width characters to the full-width ones used in output. It is read by both
	 * createStatistics versions and by formatAndFill after every row or label is built.
	 */
	private static final HashMap<Character, Character> fullWidthChars = new HashMap<>();
	
	/**
	 * Full-width digits, X and axis characters. Their width matches the '．' filler, so the columns
	 * of the grid line up once every character is mapped.
	 */
	public static final char ZERO = '０';
	public static final char ONE = '１';
	public static final char TWO = '２';
	public static final char THREE = '３';
	public static final char FOUR = '４';
	public static final char FIVE = '５';
	public static final char SIX = '６';
	public static final char SEVEN = '７';
	public static final char EIGHT = '８';
	public static final char NINE = '９';
	public static final char X = 'Ｘ';
	public static final char VERTICAL = '｜';
	public static final char HORIZONTAL = '＿';
	
	public static final char DIAGONAL = '＼';
	
	static {
		fullWidthChars.put('0', ZERO);
		fullWidthChars.put('1', ONE);
		fullWidthChars.put('2', TWO);
		fullWidthChars.put('3', THREE);
		fullWidthChars.put('4', FOUR);
		fullWidthChars.put('5', FIVE);
		fullWidthChars.put('6', SIX);
		fullWidthChars.put('7', SEVEN);
		fullWidthChars.put('8', EIGHT);
		fullWidthChars.put('9', NINE);
		// Both '.' and ' ' become '．', the same character as empty cells. Label padding and
		// decimal points therefore look like background, and move can trim padding that reaches
		// the left edge.
		fullWidthChars.put('.', '．');
		fullWidthChars.put(' ', '．');
		fullWidthChars.put('X', X);
		
		// The box-drawing characters written while drawing ticks are turned into the axis
		// constants here. For example, the '╦' ticks become HORIZONTAL and the '║' stems become
		// VERTICAL.
		fullWidthChars.put('═', HORIZONTAL);
		fullWidthChars.put('║', VERTICAL);
		fullWidthChars.put('╚', DIAGONAL);
		fullWidthChars.put('╦', HORIZONTAL);
	}
	
	/**
	 * Each window method differs only in which archive query it runs. The overloads with cat, sub
	 * and subsub forward those ids unchanged down to the Record getters.
	 */
	public static ArrayList<String> getStatisticsOfLastHours(int hours, RecordDataType type, boolean money, int ySize) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastHours(hours), type, money, ySize);
	}
	
	public static ArrayList<String> getStatisticsOfLastHours(int hours, RecordDataType type, boolean money, int ySize,
			int cat) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastHours(hours), type, money, ySize, cat);
	}
	
	public static ArrayList<String> getStatisticsOfLastHours(int hours, RecordDataType type, boolean money, int ySize,
			int cat, int sub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastHours(hours), type, money, ySize, cat, sub);
	}
	
	public static ArrayList<String> getStatisticsOfLastHours(int hours, RecordDataType type, boolean money, int ySize,
			int cat, int sub, int subsub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastHours(hours), type, money, ySize, cat, sub,
				subsub);
	}
	
	public static ArrayList<String> getStatisticsOfLastDays(int days, RecordDataType type, boolean money, int ySize) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastDays(days), type, money, ySize);
	}
	
	public static ArrayList<String> getStatisticsOfLastDays(int days, RecordDataType type, boolean money, int ySize,
			int cat) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastDays(days), type, money, ySize, cat);
	}
	
	public static ArrayList<String> getStatisticsOfLastDays(int days, RecordDataType type, boolean money, int ySize,
			int cat, int sub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastDays(days), type, money, ySize, cat, sub);
	}
	
	public static ArrayList<String> getStatisticsOfLastDays(int days, RecordDataType type, boolean money, int ySize,
			int cat, int sub, int subsub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastDays(days), type, money, ySize, cat, sub,
				subsub);
	}
	
	public static ArrayList<String> getStatisticsOfLastMonths(int months, RecordDataType type, boolean money,
			int ySize) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastMonths(months), type, money, ySize);
	}
	
	public static ArrayList<String> getStatisticsOfLastMonths(int months, RecordDataType type, boolean money,
			int ySize, int cat) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastMonths(months), type, money, ySize, cat);
	}
	
	public static ArrayList<String> getStatisticsOfLastMonths(int months, RecordDataType type, boolean money,
			int ySize, int cat, int sub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastMonths(months), type, money, ySize, cat, sub);
	}
	
	public static ArrayList<String> getStatisticsOfLastMonths(int months, RecordDataType type, boolean money,
			int ySize, int cat, int sub, int subsub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastMonths(months), type, money, ySize, cat, sub,
				subsub);
	}
	
	public static ArrayList<String> getStatisticsOfLastYears(int years, RecordDataType type, boolean money, int ySize) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastYears(years), type, money, ySize);
	}
	
	public static ArrayList<String> getStatisticsOfLastYears(int years, RecordDataType type, boolean money, int ySize,
			int cat) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastYears(years), type, money, ySize, cat);
	}
	
	public static ArrayList<String> getStatisticsOfLastYears(int years, RecordDataType type, boolean money, int ySize,
			int cat, int sub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastYears(years), type, money, ySize, cat, sub);
	}
	
	public static ArrayList<String> getStatisticsOfLastYears(int years, RecordDataType type, boolean money, int ySize,
			int cat, int sub, int subsub) {
		return getStatistics(RecordArchive.getInstance().getRecordsOfLastYears(years), type, money, ySize, cat, sub,
				subsub);
	}
	
	/**
	 * Entry point shared by every window method. money true charts the money getters as doubles,
	 * and false charts the volume getters as ints.
	 */
	private static ArrayList<String> getStatistics(Record[] records, RecordDataType type, boolean money, int ySize) {
		// Frame 1 of the current stack trace is normally this getStatistics frame. The context
		// therefore carries its name along with the record count, type, money flag and ySize.
		IThread.setContext(Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(records.length, type, money, ySize));
		if (money)
			return doubleStatistic(records, type, ySize);
		return intStatistic(records, type, ySize);
	}
	
	private static ArrayList<String> getStatistics(Record[] records, RecordDataType type, boolean money, int ySize,
			int cat) {
		// The filter ids are nested as their own list, so the context lists of the four overloads
		// differ only in that last element.
		IThread.setContext(Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(records.length, type, money, ySize, Arrays.asList(cat)));
		if (money)
			return doubleStatistic(records, type, ySize, cat);
		return intStatistic(records, type, ySize, cat);
	}
	
	private static ArrayList<String> getStatistics(Record[] records, RecordDataType type, boolean money, int ySize,
			int cat, int sub) {
		IThread.setContext(Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(records.length, type, money, ySize, Arrays.asList(cat, sub)));
		if (money)
			return doubleStatistic(records, type, ySize, cat, sub);
		return intStatistic(records, type, ySize, cat, sub);
	}

	private static ArrayList<String> getStatistics(Record[] records, RecordDataType type, boolean money, int ySize,
			int cat, int sub, int subsub) {
		IThread.setContext(Thread.currentThread().getStackTrace()[1].getMethodName(),
				Arrays.asList(records.length, type, money, ySize, Arrays.asList(cat, sub, subsub)));
		if (money)
			return doubleStatistic(records, type, ySize, cat, sub, subsub);
		return intStatistic(records, type, ySize, cat, sub, subsub);
	}
	
	/**
	 * Picks one money getter for the type and applies it to each record by index, then charts the
	 * values. The three overloads that follow repeat this with cat, sub and subsub forwarded.
	 */
	private static ArrayList<String> doubleStatistic(Record[] records, RecordDataType type, int ySize) {
		double[] arr = new double[records.length];
		Function<Integer, Double> doubleS = null;
		switch (type) {
		case BUY_INSTANTLY:
			doubleS = index -> records[index].getBoughtInstantlyMoney();
			break;
		case SELL_INSTANTLY:
			doubleS = index -> records[index].getSoldInstantlyMoney();
			break;
		case BUY_ORDER:
			doubleS = index -> records[index].getBuyOrdersMoney();
			break;
		case SELL_OFFER:
			doubleS = index -> records[index].getSellOffersMoney();
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			// A null record counts as 0 rather than being skipped, so each record slot keeps its
			// column on the x axis.
			arr[i] = records[i] != null ? doubleS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> doubleStatistic(Record[] records, RecordDataType type, int ySize, int cat) {
		double[] arr = new double[records.length];
		Function<Integer, Double> doubleS = null;
		switch (type) {
		case BUY_INSTANTLY:
			doubleS = index -> records[index].getBoughtInstantlyMoney(cat);
			break;
		case SELL_INSTANTLY:
			doubleS = index -> records[index].getSoldInstantlyMoney(cat);
			break;
		case BUY_ORDER:
			doubleS = index -> records[index].getBuyOrdersMoney(cat);
			break;
		case SELL_OFFER:
			doubleS = index -> records[index].getSellOffersMoney(cat);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? doubleS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> doubleStatistic(Record[] records, RecordDataType type, int ySize, int cat,
			int sub) {
		double[] arr = new double[records.length];
		Function<Integer, Double> doubleS = null;
		switch (type) {
		case BUY_INSTANTLY:
			doubleS = index -> records[index].getBoughtInstantlyMoney(cat, sub);
			break;
		case SELL_INSTANTLY:
			doubleS = index -> records[index].getSoldInstantlyMoney(cat, sub);
			break;
		case BUY_ORDER:
			doubleS = index -> records[index].getBuyOrdersMoney(cat, sub);
			break;
		case SELL_OFFER:
			doubleS = index -> records[index].getSellOffersMoney(cat, sub);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? doubleS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> doubleStatistic(Record[] records, RecordDataType type, int ySize, int cat, int sub,
			int subsub) {
		double[] arr = new double[records.length];
		Function<Integer, Double> doubleS = null;
		switch (type) {
		case BUY_INSTANTLY:
			doubleS = index -> records[index].getBoughtInstantlyMoney(cat, sub, subsub);
			break;
		case SELL_INSTANTLY:
			doubleS = index -> records[index].getSoldInstantlyMoney(cat, sub, subsub);
			break;
		case BUY_ORDER:
			doubleS = index -> records[index].getBuyOrdersMoney(cat, sub, subsub);
			break;
		case SELL_OFFER:
			doubleS = index -> records[index].getSellOffersMoney(cat, sub, subsub);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? doubleS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	/**
	 * Same pattern as doubleStatistic, but with the volume getters and an int array.
	 */
	private static ArrayList<String> intStatistic(Record[] records, RecordDataType type, int ySize) {
		int[] arr = new int[records.length];
		Function<Integer, Integer> intS = null;
		switch (type) {
		case BUY_INSTANTLY:
			intS = index -> records[index].getBoughtInstantlyVolume();
			break;
		case SELL_INSTANTLY:
			intS = index -> records[index].getSoldInstantlyVolume();
			break;
		case BUY_ORDER:
			intS = index -> records[index].getBuyOrdersVolume();
			break;
		case SELL_OFFER:
			intS = index -> records[index].getSellOffersVolume();
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? intS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> intStatistic(Record[] records, RecordDataType type, int ySize, int cat) {
		int[] arr = new int[records.length];
		Function<Integer, Integer> intS = null;
		switch (type) {
		case BUY_INSTANTLY:
			intS = index -> records[index].getBoughtInstantlyVolume(cat);
			break;
		case SELL_INSTANTLY:
			intS = index -> records[index].getSoldInstantlyVolume(cat);
			break;
		case BUY_ORDER:
			intS = index -> records[index].getBuyOrdersVolume(cat);
			break;
		case SELL_OFFER:
			intS = index -> records[index].getSellOffersVolume(cat);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? intS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> intStatistic(Record[] records, RecordDataType type, int ySize, int cat, int sub) {
		int[] arr = new int[records.length];
		Function<Integer, Integer> intS = null;
		switch (type) {
		case BUY_INSTANTLY:
			intS = index -> records[index].getBoughtInstantlyVolume(cat, sub);
			break;
		case SELL_INSTANTLY:
			intS = index -> records[index].getSoldInstantlyVolume(cat, sub);
			break;
		case BUY_ORDER:
			intS = index -> records[index].getBuyOrdersVolume(cat, sub);
			break;
		case SELL_OFFER:
			intS = index -> records[index].getSellOffersVolume(cat, sub);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? intS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}
	
	private static ArrayList<String> intStatistic(Record[] records, RecordDataType type, int ySize, int cat, int sub,
			int subsub) {
		int[] arr = new int[records.length];
		Function<Integer, Integer> intS = null;
		switch (type) {
		case BUY_INSTANTLY:
			intS = index -> records[index].getBoughtInstantlyVolume(cat, sub, subsub);
			break;
		case SELL_INSTANTLY:
			intS = index -> records[index].getSoldInstantlyVolume(cat, sub, subsub);
			break;
		case BUY_ORDER:
			intS = index -> records[index].getBuyOrdersVolume(cat, sub, subsub);
			break;
		case SELL_OFFER:
			intS = index -> records[index].getSellOffersVolume(cat, sub, subsub);
			break;
		}
		for (int i = 0; i < arr.length; i++) {
			arr[i] = records[i] != null ? intS.apply(i) : 0;
		}
		return createStatistics(arr, ySize);
	}

	/**
	 * Builds the chart grid for y value steps. Grid rows run from the top value row down to the x
	 * axis row, followed by a tick row and two label rows. Grid columns are 7 label characters,
	 * one axis column and xScale columns per value.
	 */
	private static ArrayList<String> createStatistics(int[] arr, int y) {
		
		ArrayList<String> result = new ArrayList<>();
		// An empty array gives an empty list before min and max are computed, so the division by
		// arr.length below never sees zero.
		if (arr.length == 0)
			return result;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		int avg = 0;
		
		for (int value : arr) {
			avg += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		avg /= arr.length;
		// When the largest value is 0 the result is an empty list. This happens, for example, when
		// every record is null and every value became 0.
		if (max == 0) {
			return result;
		}
		// yScale is the value range covered by one row, rounded up and never below 1. Example: min
		// 10, max 95, y 20 gives 85 / 20 = 4.25, so yScale is 5. When max equals min the ceiling
		// is 0, so 1 is used and the floorDiv below never divides by zero.
		int yScale = Math.ceil((max - min) / (double) y) < 1 ? 1 : (int) Math.ceil((max - min) / (double) y);
		// One extra row is added because (max - min) / yScale is at most the original y. Values
		// from min to max then map to rows 0 through y, with min on the axis row.
		y++;
		// xScale is the number of columns per value, derived from the digit count d of the record
		// count. The loop lowers it to (d + 1) / 2, so 24 records give 1 column, and 150 or 1000
		// records give 2.
		int xScale = String.valueOf(arr.length).length();
		
		while (xScale * 2 > String.valueOf(arr.length).length() + 1) {
			xScale--;
		}
		
		int yLen = xScale * arr.length;
		int yOff = 4;
		
		// Row y - 1 is both the lowest value row and the x axis row. The three rows below it hold
		// tick stems and tick numbers.
		char[][] graph = new char[y + (yOff - 1)][yLen + 1 + 7];
		
		for (char[] line : graph) {
			// '．' marks an empty cell. move relies on it to find columns that can be trimmed.
			Arrays.fill(line, '．');
		}
		
		// Labels are placed every ceil(y / 11) rows, which keeps their number near eleven.
		// Example: y 21 gives a step of 2. Row y - 1 - i shows min + i * yScale, and only the
		// first 7 characters of each label are copied.
		for (int i = 0; i < graph.length - (yOff - 1); i += Math.ceil(y / 11d)) {
			System.arraycopy(formatAndFill(min + i * yScale).toCharArray(), 0, graph[y - 1 - i], 0, 7);
		}
		
		// The vertical axis fills column 7 of every value row. The next step replaces the axis
		// row's cell with the corner character.
		for (int i = 0; i < graph.length - (yOff - 1); i++) {
			graph[y - 1 - i][7] = VERTICAL;
		}
		
		graph[graph.length - yOff][7] = DIAGONAL;
		for (int i = 8; i < graph[0].length; i++) {
			graph[graph.length - yOff][i] = HORIZONTAL;
		}
		{
			
			int xo = 1;
			
			boolean flag = false;
			
			for (int i = 8; i < graph[0].length; i += xScale) {
				// The tick at column index k = (i - 8) / xScale is numbered arr.length - k. With 5
				// records the columns read 5, 4, 3, 2, 1 from left to right. The number equals the
				// array index plus one of the point drawn in that column.
				int val = arr.length - ((i - 8) / xScale);
				
				// Only odd numbers get a tick and a label. This halves the crowding of numbers
				// under the axis.
				if ((val % 2) == 0)
					continue;
				graph[graph.length - yOff][i] = '╦';
				graph[graph.length - (yOff - 1)][i] = '║';
				// flag flips with every drawn tick. Ticks where it becomes true get a longer stem
				// and put their number on the last row. The others put their number on the row
				// just under the axis stem, so neighbouring numbers are staggered.
				if (flag = !flag)
					graph[graph.length - (yOff - 2)][i] = '║';
				char[] line = String.valueOf(val).toCharArray();
				System.arraycopy(line, 0, graph[graph.length - (flag ? xo : 1 + xo)], i, line.length);
			}
			
		}
		
		for (int off = 0; off < arr.length; off++) {
			
			// Index 0 is drawn in the rightmost xScale columns, and each following index moves
			// xScale columns to the left. Index arr.length - 1 therefore starts at column 8.
			int xOff = graph[0].length - xScale - (off * xScale);
			// Row of a point counts up from the x axis row (graph.length - yOff) by whole yScale
			// steps. Example: min 10, yScale 5, value 27 gives floorDiv(17, 5) = 3, so three rows
			// above the axis.
			int yOff2 = graph.length - yOff - Math.floorDiv(arr[off] - min, yScale);
			
			// Each value fills all xScale columns of its slot. A value equal to min lands on the
			// axis row and overwrites the HORIZONTAL there.
			for (int c = 0; c < xScale; c++)
				if (graph[0].length > (xOff + c))
					graph[yOff2][xOff + c] = X;
		}
		
		// Removes left columns that are filler in every row, such as the label padding common to
		// all rows.
		graph = move(graph);
		
		// Mapping happens per finished row. Tick numbers written with String.valueOf become
		// full-width digits, and the box-drawing tick characters become axis constants.
		for (char[] line : graph) {
			String s = String.valueOf(line);
			for (char fw : fullWidthChars.keySet()) {
				s = s.replace(fw, fullWidthChars.get(fw));
			}
			result.add(s);
		}
		return result;
	}
	
	/**
	 * Drops the first column while every row begins with '．'. The loop stops as soon as any row's
	 * first cell is something else.
	 */
	private static char[][] move(char[][] graph) {
		
		boolean b = true;
		
		// The value rows hold the axis in column 7, so at most seven columns are removed.
		while (b) {
			for (int y = 0; y < graph.length; y++) {
				if (graph[y][0] != '．') {
					b = false;
					break;
				}
			}
			if (b) {
				
				{
					// Builds a copy that is one column narrower. Each row is copied from its
					// column 1 onward.
					char[][] temp = new char[graph.length][graph[0].length - 1];
					
					for (int i = 0; i < temp.length; i++)
						System.arraycopy(graph[i], 1, temp[i], 0, graph[0].length - 1);
					
					graph = temp;
				}
				
			}
		}
		
		return graph;
		
	}
	
	/**
	 * Double counterpart of the int version, with the same layout and steps. It differs in that
	 * yScale is a long and the offset of each point is cast to long before division.
	 */
	private static ArrayList<String> createStatistics(double[] arr, int y) {
		
		ArrayList<String> result = new ArrayList<>();
		if (arr.length == 0)
			return result;
		double min = Integer.MAX_VALUE;
		double max = Integer.MIN_VALUE;
		double avg = 0;
		
		for (double value : arr) {
			avg += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		avg /= arr.length;
		// Returns an empty list when the largest value is 0, as in the int version.
		if (max == 0) {
			return result;
		}
		// Same row height rule as the int version, held as a long, so that money beyond the int
		// range is not capped.
		long yScale = Math.ceil((max - min) / y) < 1 ? 1 : (long) Math.ceil((max - min) / y);
		
		y++;
		int xScale = String.valueOf(arr.length).length();
		
		while (xScale * 2 > String.valueOf(arr.length).length() + 1) {
			xScale--;
		}
		
		int yLen = xScale * arr.length;
		int yOff = 4;
		
		char[][] graph = new char[y + (yOff - 1)][yLen + 1 + 7];
		
		for (char[] line : graph) {
			Arrays.fill(line, '．');
		}
		
		// min + i * yScale is a double here, so labels show the true minimum, fractions included,
		// before format abbreviates them.
		for (int i = 0; i < graph.length - (yOff - 1); i += Math.ceil(y / 11d)) {
			System.arraycopy(formatAndFill(min + i * yScale).toCharArray(), 0, graph[y - 1 - i], 0, 7);
		}
		
		for (int i = 0; i < graph.length - (yOff - 1); i++) {
			graph[y - 1 - i][7] = VERTICAL;
		}
		
		graph[graph.length - yOff][7] = DIAGONAL;
		for (int i = 8; i < graph[0].length; i++) {
			graph[graph.length - yOff][i] = HORIZONTAL;
		}
		{
			
			int xo = 1;
			
			boolean flag = false;
			
			for (int i = 8; i < graph[0].length; i += xScale) {
				int val = arr.length - ((i - 8) / xScale);
				if ((val % 2) == 0)
					continue;
				graph[graph.length - yOff][i] = '╦';
				graph[graph.length - (yOff - 1)][i] = '║';
				if (flag = !flag)
					graph[graph.length - (yOff - 2)][i] = '║';
				char[] line = String.valueOf(val).toCharArray();
				System.arraycopy(line, 0, graph[graph.length - (flag ? xo : 1 + xo)], i, line.length);
			}
			
		}
		
		for (int off = 0; off < arr.length; off++) {
			
			int xOff = graph[0].length - xScale - (off * xScale);
			// The offset is cast to long before division, so fractional parts below one unit are
			// dropped.
			int yOff2 = graph.length - yOff - (int) Math.floorDiv((long) (arr[off] - min), yScale);
			
			for (int c = 0; c < xScale; c++)
				if (graph[0].length > (xOff + c))
					graph[yOff2][xOff + c] = X;
		}
		
		// Trims the same way as the int version, and the rows are mapped to full width in the same
		// way.
		graph = move(graph);
		
		for (char[] line : graph) {
			String s = String.valueOf(line);
			for (char fw : fullWidthChars.keySet()) {
				s = s.replace(fw, fullWidthChars.get(fw));
			}
			result.add(s);
		}
		return result;
	}
	
	/**
	 * Left-pads the formatted value with spaces to at least 7 characters, then maps it to full
	 * width, so the padding becomes '．' filler. Example: 42.0 gives "42.0", which is padded to "
	 * 42.0" and mapped to '．．．４２．０'.
	 */
	private static String formatAndFill(double value) {
		String s = format(value);
		while (s.length() < 7) {
			s = " " + s;
		}
		for (char fw : fullWidthChars.keySet()) {
			s = s.replace(fw, fullWidthChars.get(fw));
		}
		return s;
	}
	
	/**
	 * Values of at least a thousand, million or billion are divided by that power and passed with
	 * 2 to MathsUtils.round, then a full-width suffix is appended. Example: 1_234_567 becomes
	 * round(1.234567, 2) followed by 'Ｍ'.
	 */
	private static String format(double value) {
		if (value >= 1_000_000_000)
			return MathsUtils.round(value / 1_000_000_000d, 2) + "Ｂ";
		if (value >= 1_000_000)
			return MathsUtils.round(value / 1_000_000d, 2) + "Ｍ";
		if (value >= 1_000)
			return MathsUtils.round(value / 1_000d, 2) + "ｋ";
		// Values below 1000, including negatives, keep the plain String.valueOf form, such as
		// "42.0".
		return String.valueOf(value);
	}
	
}
