package app.util;

import app.main.CommonUtils;

public abstract class ArrayUtils {

	/**
	 * A null array is treated as empty and gives false.
	 */
	public static boolean containsInt(int[] array, int value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++)
				if (array[i] == value)
					return true;
		}
		return false;
	}

	/**
	 * A null array is treated as empty; elements are compared with CommonUtils.equalsSafe.
	 */
	public static boolean containsObject(Object[] array, Object value) {
		for (int i = 0, len = (array != null? array.length: 0); i < len; i++) {
			if (CommonUtils.equalsSafe(array[i], value))
				return true;
		}
		return false;
	}

}
