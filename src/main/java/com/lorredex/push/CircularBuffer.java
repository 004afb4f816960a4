/*
 * Keeps the most recent elements up to a fixed capacity and iterates them oldest first. add writes
 * at writePos, and once count reaches capacity it moves readPos along with writePos so the oldest
 * element is dropped. The iterator reads count elements starting at readPos, and removal is
 * unsupported.
 */
package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Fixed-size ring; add overwrites the oldest slot once full.
 */
public final class CircularBuffer<E> extends AbstractCollection<E> {

	private Object[] slots;
	private int count;
	private int readPos;
	private int writePos;

	/**
	 * size must be at least 1, since add takes writePos modulo the slot count.
	 */
	public CircularBuffer(int size) {
		slots = new Object[size];
		count = 0;
		readPos = 0;
		writePos = 0;
	}

	public final Iterator<E> iterator() {
		return new Iterator<E>() {

			private CircularBuffer buffer;
			private int position;

			{
				buffer = CircularBuffer.this;
				position = 0;
			}

			public final boolean hasNext() {
				return position < buffer.count;
			}

			public final E next() {
				// Iteration starts at the oldest element and wraps by modulo.
				int index = (buffer.readPos + position) % buffer.slots.length;
				E r = (E) buffer.slots[index];
				position ++;
				return r;
			}

			public final void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public final boolean add(E element) {
		slots[writePos] = element;
		writePos = (writePos + 1) % slots.length;
		// With size 3, adding a, b and c wraps writePos to 0 with count 3; adding d overwrites a,
		// writePos becomes 1 and readPos follows to 1, so iteration yields b, c, d.
		if (count < slots.length) count++;
		else readPos = writePos;
		return true;
	}

	public final int size() {
		return count;
	}
}
