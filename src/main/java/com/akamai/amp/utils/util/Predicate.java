package com.akamai.amp.utils.util;

/**
 * A test on one item, used by Helper.filter.
 */
public interface Predicate<T>
{
	boolean apply(T t);
}
