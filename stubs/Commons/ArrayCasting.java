package Commons;

/**
 * Stand-in for the casting helpers of the 'Commons' package, which no registry
 * serves: element-wise casts of double arrays.
 */
public class ArrayCasting {

	/**
	 * @param values the values, may be null
	 * @return true for each non-zero value, or null for null
	 */
	public static boolean[] arrayCastToBool(double[] values) {
		if (values == null)
			return null;
		boolean[] result = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i] != 0;
		return result;
	}

	/**
	 * @param values the values, may be null
	 * @return each value cast to int, or null for null
	 */
	public static int[] arrayCastToInt(double[] values) {
		if (values == null)
			return null;
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (int) values[i];
		return result;
	}
}
