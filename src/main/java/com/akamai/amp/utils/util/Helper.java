package com.akamai.amp.utils.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Helper
{
	private Helper() {}

	/**
	 * Returns a new set, in the items' iteration order, of the items the predicate accepts.
	 */
	public static <T> Set<T> filter(Collection<T> items, Predicate<T> predicate)
	{
		Set<T> result = new LinkedHashSet<T>();
		for (T item : items)
		{
			if (predicate.apply(item))
			{
				result.add(item);
			}
		}
		return result;
	}
}
