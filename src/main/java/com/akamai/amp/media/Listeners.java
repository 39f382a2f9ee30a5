package com.akamai.amp.media;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listener lists of the player. Iteration works on a snapshot, so a listener may add or remove
 * listeners (itself included) while an event is being delivered.
 */
public class Listeners<T> extends CopyOnWriteArrayList<T> {
	private static final long serialVersionUID = 1L;
}
