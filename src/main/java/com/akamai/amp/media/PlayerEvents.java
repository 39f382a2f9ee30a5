package com.akamai.amp.media;

import android.util.Log;
import android.util.SparseArray;

import java.lang.reflect.Field;

/**
 * Static Class containing string representation for the Player events.
 *
 */
public class PlayerEvents {

	/** Classname; For logging purposes. */
	private static final String TAG = PlayerEvents.class.getSimpleName();
	
	/** Default String when object doesn't have a name ({@value}). */
	private static final String UNKNOWN_EVENT = "UNKNOWN_EVENT";
	
	/** Default value on invalid identification numbers */
	private static final int INVALID_VALUE = -1;
	
	/** Map that contains the event names.  */
	private static final SparseArray<String> EVENT_NAMES = createEventsArray();	
	
	/**
	 * {@code Private Constructor}
	 * This class is not meant to be instantiated!
	 */
	private PlayerEvents() {
		// Restrict Instantiation
	}
	
	/**
	 * Scans the Interface {@link IPlayerEventsListener} and it creates an array containing the events names
	 * and their values.
	 * 
	 *  @return (SparseArray) An array of strings representing the String value of the defined events. 
	 */
	private static SparseArray<String> createEventsArray() {
		
		// Keys are event ids and values are the constant names declared in IPlayerEventsListener.
		SparseArray<String> array = new SparseArray<String>();
		
		// getDeclaredFields lists only fields declared directly on the interface, in no fixed
		// order. If two constants share a value, whichever is put last keeps the id.
		for(Field field : IPlayerEventsListener.class.getDeclaredFields()) {
			String fieldName = field.getName();
			int fieldValue = getValue(field);
			// A constant whose value is -1 cannot be told apart from a failed read, so it is left
			// out.
			if (fieldValue != INVALID_VALUE) {
				array.put(fieldValue,fieldName);
			}
		}
		
		return array;
	}
	
	/**
	 * Returns the integer value of the defined event. It returns {@literal -1} on failure.
	 * 
	 * @param field the field 
	 * @return the event value, or {@literal -1} on failure
	 */
	private static int getValue(Field field) {
		try {
			// Interface fields are static, so a null receiver works. int constants come back boxed
			// as Integer, and non-Integer fields fall into ClassCastException and are skipped.
			return ((Integer) field.get(null)).intValue();
		} catch (IllegalAccessException exception) {
			Log.e(TAG, "Initialization error", exception);
		} catch (ClassCastException exception) {
			Log.e(TAG, "Initialization error", exception);
		}
		
		return INVALID_VALUE;
	}
	
	/**
	 * Returns a textual representation of the specified player event.
	 * 
	 * @deprecated Method renamed to {@link #toString(int)}.
	 * @param eventID the event to resolve its name
	 * @return the event name
	 */
	@Deprecated
	public static String getName(int eventID) { return toString(eventID); }

	/**
	 * Returns a textual representation of the specified player event.
	 * 
	 * @param eventID the event to retrieve the name
	 * @return the event name
	 */
	public static String toString(int eventID) {
		String name = EVENT_NAMES.get(eventID);
		// Never returns null. Unknown ids and empty names both become UNKNOWN_EVENT.
		return (name == null || name.isEmpty() ? UNKNOWN_EVENT : name);
	}
	
	/**
	 * Returns the number of the supported player events.
	 * 
	 * @return the number of known events
	 */
	static int count() {
		// Counts distinct ids, so constants sharing a value count once.
		return EVENT_NAMES.size();
	}
}
