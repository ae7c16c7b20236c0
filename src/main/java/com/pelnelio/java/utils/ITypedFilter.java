package com.pelnelio.java.utils;

/**
 * Accepts or rejects items of a type.
 */
@FunctionalInterface
public interface ITypedFilter<T> {
	boolean accept(T item);
}
