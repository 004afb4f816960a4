package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Fixed-size ring; add overwrites the oldest slot once full, but count keeps growing past
 * capacity.
 */
public final class CircularBuffer<E> extends AbstractCollection<E> {

	private Object[] slots;
	private int count;
	private int readPos;
	private int writePos;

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
				// Iteration always starts at slot 0, not at the oldest element, and wraps by
				// modulo; with count above capacity it loops over slots again.
				int index = (0 + position) % buffer.slots.length;
				E r = (E) buffer.slots[index];
				position ++;
				return r;
			}

			public final void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * A size of zero makes the modulo throw ArithmeticException.
	 */
	public final boolean add(E element) {
		slots[writePos] = element;
		writePos = (writePos + 1) % slots.length;
		count++;
		return true;
	}

	public final int size() {
		return count;
	}
}
