package mx.braretra.marco.squareday.utils;

/**
 * Maps between RecyclerView positions in the year grid and pixel ids (day of the year, starting at
 * 1). The grid has 31 rows of 13 cells. Column 0 of each row isn't a day, and columns 1 to 12 are
 * January to December. Row r holds day r + 1 of each month, so position = row * 13 + month. Valid
 * positions run from 0 to 402.
 */
public class PixelPositionUtils {

	/**
	 * Column of January and the first pixel id. Month n sits in column n * offset.
	 */
	private static final int			offset 			= 	1;
	/**
	 * Month lengths, summed to count the days before a month. December's length is never needed
	 * because no month follows it.
	 */
	private static final int			january 		= 	31;
	private static final int			february 		= 	28;
	private static final int			februaryLeap 	= 	29;
	private static final int			march 			= 	31;
	private static final int			april 			= 	30;
	private static final int			may 			= 	31;
	private static final int			june 			= 	30;
	private static final int			july 			= 	31;
	private static final int			august 			= 	31;
	private static final int			september 		= 	30;
	private static final int			october 		= 	31;
	private static final int			november 		= 	30;

	/**
	 * Returned for column-0 cells, for cells past a month's last day and for position 366
	 * (February 29th) in non-leap years. Those day-less positions
	 * are checked before the column tests because the column formulas would give them real ids:
	 * 379 (February 30th) would become 61, the id of March 1st in a leap year.
	 */
	public static final int NOT_A_DAY = 0;




	/**
	 * Given a position from the Recycler View Adapter, return the corresponding pixel id, for a leap or non-leap year.
	 * Each row of the grid has 13 cells: one that isn't a day, followed by one cell per month.
	 * @param position Position from the Recycler View Adapter
	 * @param isLeapYear whether the displayed year is a leap year
	 * @return the corresponding pixel id, or {@link #NOT_A_DAY} if the position isn't a day
	 */
	public static int getPixelIdByPosition(int position, boolean isLeapYear) {
		// Position of February 29th
		if(position == 366 && !isLeapYear) return NOT_A_DAY;

		// Position of February 30th
		if (position == 379) return NOT_A_DAY;

		// Position of February 31st
		if (position == 392) return NOT_A_DAY;

		// Position of April 31st
		if (position == 394) return NOT_A_DAY;

		// Position of June 31st
		if (position == 396) return NOT_A_DAY;

		// Position of September 31st
		if (position == 399) return NOT_A_DAY;

		// Position of November 31st
		if (position == 401) return NOT_A_DAY;

		// Position is in the January column
		if ((position + (offset * -1)) % 13 == 0)
			return ((position + (offset * -1)) / 13) + offset;

		// Position is in the February column
		if ((position + (offset * -2)) % 13 == 0)
			return (((position + (offset * -2)) / 13) + offset) + january;

		// From March on, leap-year ids are one higher than in other years. Example: position 41 is
		// row 3, column 2, so February 4th, with id (41 - 2) / 13 + 1 + 31 = 35 either way.
		// Position 3 (March 1st) gives 61 in a leap year and 60 otherwise.
		if (isLeapYear) {
			// Position is in the March column
			if ((position + (offset * -3)) % 13 == 0)
				return (((position + (offset * -3)) / 13)
						+ offset) + january + februaryLeap;

			// Position is in the April column
			if ((position + (offset * -4)) % 13 == 0)
				return (((((position + (offset * -4)) / 13)
						+ offset) + january + februaryLeap + march));
			// Position is in the May column
			if ((position + (offset * -5)) % 13 == 0)
				return ((((position + (offset * -5)) / 13)
						+ offset) + january + februaryLeap + march + april);
			// Position is in the June column
			if ((position + (offset * -6)) % 13 == 0)
				return ((((position + (offset * -6)) / 13)
						+ offset) + january + februaryLeap + march + april + may);
			// Position is in the July column
			if ((position + (offset * -7)) % 13 == 0)
				return ((((position + (offset * -7)) / 13)
						+ offset) + january + februaryLeap + march + april + may + june);
			// Position is in the August column
			if ((position + (offset * -8)) % 13 == 0)
				return ((((position + (offset * -8)) / 13)
						+ offset) + january + februaryLeap + march + april + may + june + july);
			// Position is in the September column
			if ((position + (offset * -9)) % 13 == 0)
				return ((((position + (offset * -9)) / 13) + offset) + january + februaryLeap + march + april + may + june
						+ july + august);
			// Position is in the October column
			if ((position + (offset * -10)) % 13 == 0)
				return ((((position + (offset * -10)) / 13) + offset) + january + februaryLeap + march + april + may + june + july
						+ august + september);
			// Position is in the November column
			if ((position + (offset * -11)) % 13 == 0)
				return ((((position + (offset * -11)) / 13) + offset) + january + februaryLeap + march + april + may + june
						+ july + august + september + october);
			// Position is in the December column
			if ((position + (offset * -12)) % 13 == 0)
				return ((((position + (offset * -12)) / 13) + offset) + january + februaryLeap + march + april + may + june
						+ july + august + september + october + november);
		} else {
			// Position is in the March column
			if ((position + (offset * -3)) % 13 == 0)
				return (((position + (offset * -3)) / 13)
						+ offset) + january + february;
			// Position is in the April column
			if ((position + (offset * -4)) % 13 == 0)
				return ((((position + (offset * -4)) / 13)
						+ offset) + january + february + march);
			// Position is in the May column
			if ((position + (offset * -5)) % 13 == 0)
				return ((((position + (offset * -5)) / 13)
						+ offset) + january + february + march + april);
			// Position is in the June column
			if ((position + (offset * -6)) % 13 == 0)
				return ((((position + (offset * -6)) / 13)
						+ offset) + january + february + march + april + may);
			// Position is in the July column
			if ((position + (offset * -7)) % 13 == 0)
				return ((((position + (offset * -7)) / 13)
						+ offset) + january + february + march + april + may + june);
			// Position is in the August column
			if ((position + (offset * -8)) % 13 == 0)
				return ((((position + (offset * -8)) / 13)
						+ offset) + january + february + march + april + may
						+ june + july);
			// Position is in the September column
			if ((position + (offset * -9)) % 13 == 0)
				return ((((position + (offset * -9)) / 13)
						+ offset) + january + february + march + april + may
						+ june + july + august);
			// Position is in the October column
			if ((position + (offset * -10)) % 13 == 0)
				return ((((position + (offset * -10)) / 13)
						+ offset) + january + february + march + april
						+ may + june + july + august + september);
			// Position is in the November column
			if ((position + (offset * -11)) % 13 == 0)
				return (((position + (offset * -11)) / 13)
						+ offset) + january + february + march + april + may
						+ june + july + august + september + october;
			// Position is in the December column
			if ((position + (offset * -12)) % 13 == 0)
				return (((position + (offset * -12)) / 13)
						+ offset) + january + february + march + april + may + june
						+ july + august + september + october + november;
		}
		// Reached for column-0 positions such as 0, 13 or 26.
		return NOT_A_DAY;
	}

	/**
	 * Zero-based form of the pixel id. Cells that aren't days give -1, so callers must check
	 * before indexing.
	 */
	public static int getPixelIndex(int position, boolean isLeapYear) {
		return getPixelIdByPosition(position, isLeapYear) - 1;
	}

	/**
	 * Get RecyclerView Adapter position by the corresponding pixel id, where the month header is included
	 * @param pixel the pixel id (day of the year, starting at 1)
	 * @param isLeapYear whether the displayed year is a leap year
	 * @return the adapter position of the pixel
	 */
	public static int getAdapterPositionById(int pixel, boolean isLeapYear) {

		// Inverse of getPixelIdByPosition: (day within month - 1) * 13 + month column. Example:
		// pixel 35 (February 4th) gives (35 - 32) * 13 + 2 = 41. Pixels below 1 or above the
		// year's length match no range and fall through to the December formula, giving a position
		// outside 0 to 402.
		if(pixel >= 1 && pixel <= january)
			return ((pixel - offset) * 13) + offset;
		else if (isLeapYear) {
			// In a leap year February covers ids 32 to 60, and March starts at 61.
			if (pixel >= january + offset && pixel <= (january + februaryLeap))
				return ((pixel - (january + offset)) * 13) + 2 * offset;
			else if (pixel >= (january + februaryLeap) + offset && pixel <= (january + februaryLeap + march))
				return ((pixel - ((january + februaryLeap) + offset)) * 13) + 3 * offset;
			else if (pixel >= (january + februaryLeap + march) + offset && pixel <= (january + februaryLeap + march + april))
				return ((pixel - ((january + februaryLeap + march) + offset)) * 13) + 4 * offset;
			else if (pixel >= (january + februaryLeap + march + april) + offset && pixel <= (january + februaryLeap + march + april + may))
				return ((pixel - ((january + februaryLeap + march + april) + offset)) * 13) + 5 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may) + offset && pixel <= (january + februaryLeap + march + april + may + june))
				return ((pixel - ((january + februaryLeap + march + april + may) + offset)) * 13) + 6 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may + june) + offset && pixel <= (january + februaryLeap + march + april + may + june + july))
				return ((pixel - ((january + februaryLeap + march + april + may + june) + offset)) * 13) + 7 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may + june + july) + offset && pixel <= (january + februaryLeap + march + april + may + june + july + august))
				return ((pixel - ((january + februaryLeap + march + april + may + june + july) + offset)) * 13) + 8 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may + june + july + august) + offset && pixel <= (january + februaryLeap + march + april + may + june + july + august + september))
				return ((pixel - ((january + februaryLeap + march + april + may + june + july + august) + offset)) * 13) + 9 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may + june + july + august + september) + offset && pixel <= (january + februaryLeap + march + april + may + june + july + august + september + october))
				return ((pixel - ((january + februaryLeap + march + april + may + june + july + august + september) + offset)) * 13) + 10 * offset;
			else if (pixel >= (january + februaryLeap + march + april + may + june + july + august + september + october) + offset && pixel <= (january + februaryLeap + march + april + may + june + july + august + september + october + november))
				return ((pixel - ((january + februaryLeap + march + april + may + june + july + august + september + october) + offset)) * 13) + 11 * offset;
			else
				return ((pixel - ((january + februaryLeap + march + april + may + june + july + august + september + october + november) + offset)) * 13) + 12 * offset;
		} else {
			// In other years February covers ids 32 to 59, and March starts at 60.
			if (pixel >= (january + offset) && pixel <= (january + february))
				return ((pixel - (january + offset)) * 13) + 2 * offset;
			else if (pixel >= (january + february) + offset && pixel <= (january + february + march))
				return ((pixel - ((january + february) + offset)) * 13) + 3 * offset;
			else if (pixel >= (january + february + march) + offset && pixel <= (january + february + march + april))
				return ((pixel - ((january + february + march) + offset)) * 13) + 4 * offset;
			else if (pixel >= (january + february + march + april) + offset && pixel <= (january + february + march + april + may))
				return ((pixel - ((january + february + march + april) + offset)) * 13) + 5 * offset;
			else if (pixel >= (january + february + march + april + may) + offset && pixel <= (january + february + march + april + may + june))
				return ((pixel - ((january + february + march + april + may) + offset)) * 13) + 6 * offset;
			else if (pixel >= (january + february + march + april + may + june) + offset && pixel <= (january + february + march + april + may + june + july))
				return ((pixel - ((january + february + march + april + may + june) + offset)) * 13) + 7 * offset;
			else if (pixel >= (january + february + march + april + may + june + july) + offset && pixel <= (january + february + march + april + may + june + july + august))
				return ((pixel - ((january + february + march + april + may + june + july) + offset)) * 13) + 8 * offset;
			else if (pixel >= (january + february + march + april + may + june + july + august) + offset && pixel <= (january + february + march + april + may + june + july + august + september))
				return ((pixel - ((january + february + march + april + may + june + july + august) + offset)) * 13) + 9 * offset;
			else if (pixel >= (january + february + march + april + may + june + july + august + september) + offset && pixel <= (january + february + march + april + may + june + july + august + september + october))
				return ((pixel - ((january + february + march + april + may + june + july + august + september) + offset)) * 13) + 10 * offset;
			else if (pixel >= (january + february + march + april + may + june + july + august + september + october) + offset && pixel <= (january + february + march + april + may + june + july + august + september + october + november))
				return ((pixel - ((january + february + march + april + may + june + july + august + september + october) + offset)) * 13) + 11 * offset;
			else
				return ((pixel - ((january + february + march + april + may + june + july + august + september + october + november) + offset)) * 13) + 12 * offset;
		}
	}
}
