/*
 * Static helpers for object arrays that accept null arrays. Appends and removals return new copies
 * rather than editing the input, and the conversions use reflection to build arrays of a given
 * runtime component type.
 */
package com.pelnelio.java.utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.IntFunction;

public class ArrayUtils {
	public static <T> boolean contains(T[] array, T obj) {
		if ( array == null) return false;
		for (var e : array) {
			// Null matches null, and any other element matches by equals.
			if (e == null && obj == null || (e != null && e.equals(obj))) return true;
		}
		return false;
	}

	public static <T> T[] copyAndAppend(T[] arr, T ent) {
		if (arr == null) {
			// With no array to copy, the new array's component type is ent's runtime class, so ent
			// must not be null here.
			arr = (T[]) Array.newInstance(ent.getClass(), 1);
			arr[0] = ent;
			return arr;
		}
		T[] newArr = Arrays.copyOf(arr, arr.length + 1);
		newArr[arr.length] = ent;
		return newArr;
	}

	public static <T> T[] copyAndAppend(T[] arr, T[] ent) {
		// When one side is null the result is a copy of the other side, and when both are null the
		// result is null.
		if (arr == null) {
			if (ent == null) {
				return null;
			} else {
				return Arrays.copyOf(ent, ent.length);
			}
		} else if (ent == null) {
			return Arrays.copyOf(arr, arr.length);
		}
		T[] newArr = Arrays.copyOf(arr, arr.length + ent.length);
		System.arraycopy(ent, 0, newArr, arr.length, ent.length);
		return newArr;
	}

	/**
	 * @return 	the first element or null
	 */
	public static <T> T firstOf(T[] arr) {
		return arr != null && arr.length != 0 ? arr[0] : null;
	}

	public static <T> IntFunction<T[]> toArray(Class<? extends T> klass) {
		return (s) -> (T[]) Array.newInstance(klass, s);
	}

	public static <T> T[] toArray(Class<? extends T> klass, Collection<?> els) {
		T[] arr = (T[]) Array.newInstance(klass, els.size());
		return els.toArray(arr);
	}

	public static <T> T[] toArray(Class<? extends T> klass, Object... els) {
		if (els != null) {
			T[] arr = (T[]) Array.newInstance(klass, els.length);
			// If an element is not an instance of klass, arraycopy throws ArrayStoreException.
			System.arraycopy(els, 0, arr, 0, els.length);
			return arr;
		}
		return null;
	}

	public static <T> T[] copyAndRemove(T[] arr, T ent) {
		if (arr == null) {
			return null;
		} else {
			for (int idx = 0; idx < arr.length; idx++) {
				// Only the first match is removed. For [a, b, c] and b, idx is 1, so the copy [a,
				// b] has c shifted into slot 1, giving [a, c].
				if (ent.equals(arr[idx])) {
					T[] newArr = Arrays.copyOf(arr, arr.length - 1);
					System.arraycopy(arr, idx + 1, newArr, idx, arr.length - idx - 1);
					return newArr;
				}
			}
			// When nothing matches, the same array instance comes back, not a copy.
			return arr;
		}
	}

	public static <T> boolean isEmpty(T[] arr) {
		return arr == null || arr.length == 0;
	}
}
