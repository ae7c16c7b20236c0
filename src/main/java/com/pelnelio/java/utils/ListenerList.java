package com.pelnelio.java.utils;

import com.pelnelio.java.utils.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A collection of listeners. At first listeners can be added and removed (ordered insert). Then callbacks can be fired.
 */
public class ListenerList<T> implements Iterable<T>, Serializable {
	private static final long serialVersionUID = -4548014975540398630L;

	/**
	 * A functional interface for running a piece of code for a listener on the listener.
	 *
	 * @param <T> the type of the listener to be called.
	 */
	@FunctionalInterface
	public interface IFire<T> {
		/**
		 * Fire on the listener T.
		 *
		 * @param result the listener
		 */
		void fire(T result);
	}

	private static final Object[] NO_LISTENERS = new Object[0];
	/**
	 * Holds the listeners in insertion order and without duplicates, guarded by locking on itself.
	 */
	private final Set<T> listeners;
	/**
	 * A copy-on-write snapshot. Every change assigns a new array instead of modifying the old one,
	 * so firing reads it without a lock. Rebuilt from the set after deserialization.
	 */
	private transient volatile Object[] listenerArray;
	/**
	 * Also serves as the lock for suppress.
	 */
	private final List<IFire<T>> queuedFirers = new ArrayList<>(0);
	private boolean suppress;

	/**
	 * Creates a new listener list.
	 */
	public ListenerList() {
		this.listeners = new LinkedHashSet<>(1);
		this.listenerArray = NO_LISTENERS;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.listenerArray = this.listeners.isEmpty() ? NO_LISTENERS : this.listeners.toArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash use only the listener set. The suppression state and queued events are
		// ignored.
		result = prime * result + ((this.listeners == null) ? 0 : this.listeners.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ListenerList<?> other = (ListenerList<?>) obj;
		if (this.listeners == null) {
			if (other.listeners != null) {
				return false;
			}
		} else if (!this.listeners.equals(other.listeners)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.listenerArray.length + " listeners"; //$NON-NLS-1$
	}

	/**
	 * Adds a listener to the list. If the listener is the same as one that has already been added, this is silently ignored (first listener added will remain).
	 *
	 * @param listener the listener to add.
	 */
	public void add(T listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		synchronized (this.listeners) {
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
				// The snapshot is rebuilt only when the set actually changed.
				this.listenerArray = this.listeners.toArray(new Object[this.listeners.size()]);
			}
		}
	}

	/**
	 * Removes a listener from the list.
	 *
	 * @param listener the listener to remove
	 */
	public void remove(T listener) {
		synchronized (this.listeners) {
			if (this.listeners.remove(listener)) {
				if (this.listeners.isEmpty()) {
					// The shared empty array is reused so that isEmpty can test by identity.
					this.listenerArray = NO_LISTENERS;
				} else {
					this.listenerArray = this.listeners.toArray(new Object[this.listeners.size()]);
				}
			}
		}
	}

	/**
	 * Fires on all listeners in the list.
	 *
	 * @param fire the work to be done on the listeners.
	 */
	public void fire(IFire<T> fire) {
		// The field is read once. Adds or removes during this pass do not affect it, so a listener
		// removed mid-pass may still be called.
		Object[] localArray = this.listenerArray;
		for (Object obj : localArray) {
			@SuppressWarnings("unchecked")
			T listener = (T) obj;
			try {
				fire.fire(listener);
			} catch (Throwable t) {
				Log.error("exception caught in listener", t); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Fires on all listeners in reversed order in the list.
	 *
	 * @param fire the work to be done on the listeners.
	 */
	public void fireReverse(IFire<T> fire) {
		Object[] localArray = this.listenerArray;
		for (int i = localArray.length - 1; i >= 0; i--) {
			Object obj = localArray[i];
			@SuppressWarnings("unchecked")
			T listener = (T) obj;
			try {
				fire.fire(listener);
			} catch (Throwable t) {
				Log.error("exception caught in listener", t); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Fires on all listeners in the list immediately or queues it for later if suppressed was set to true.
	 *
	 * @param fire the work to be done on the listeners.
	 * @see #setSuppressed(boolean)
	 * @see #isSuppressed()
	 */
	public void fireOrQueue(IFire<T> fire) {
		synchronized (this.queuedFirers) {
			if (this.suppress) {
				this.queuedFirers.add(fire);
				return;
			}
		}
		// Fired outside the queue lock, so a listener may call setSuppressed or fireOrQueue.
		fire(fire);
	}

	/**
	 * Suppressed the firing of listeners. Any queued events will be fired now when suppress is set to false.
	 *
	 * @param suppress true to suppress firing (queue them), false to fire the queue now and stop suppressing.
	 * @see #fireOrQueue(IFire)
	 * @return the previous suppression state.
	 */
	public boolean setSuppressed(boolean suppress) {
		IFire<T>[] firers = null;
		boolean wasSuppressed;
		synchronized (this.queuedFirers) {
			wasSuppressed = this.suppress;
			// Only a change from suppressed to not suppressed drains the queue. Queued events then
			// fire in queue order after the lock is released.
			if (wasSuppressed && !suppress) {
				@SuppressWarnings("unchecked")
				IFire<T>[] arr = this.queuedFirers.toArray(new IFire[this.queuedFirers.size()]);
				firers = arr;
				this.queuedFirers.clear();
			}
			this.suppress = suppress;
		}
		if (firers != null) {
			for (IFire<T> firer : firers) {
				fire(firer);
			}
		}
		return wasSuppressed;
	}

	/**
	 * Obtains the current state of the listener suppression of events.
	 *
	 * @return the state of suppression.
	 */
	public boolean isSuppressed() {
		return this.suppress;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<T> iterator() {
		synchronized (this.listeners) {
			return new Iterator<T>() {

				// The iterator works on the snapshot taken here. remove() changes the list but not
				// this snapshot.
				Object[] localArray = ListenerList.this.listenerArray;
				int idx;

				@Override
				public boolean hasNext() {
					return this.idx < this.localArray.length;
				}

				@SuppressWarnings("unchecked")
				@Override
				public T next() {
					if (this.idx >= this.localArray.length) {
						throw new NoSuchElementException();
					}
					return (T) this.localArray[this.idx++];
				}

				@SuppressWarnings("unchecked")
				@Override
				public void remove() {
					// Calling remove() before next() throws. A second remove() for the same
					// element has no effect.
					if (this.idx == 0) {
						throw new IllegalStateException();
					}
					ListenerList.this.remove((T) this.localArray[this.idx - 1]);
				}
			};
		}
	}

	/**
	 * Clears the list of listeners.
	 */
	public void clear() {
		synchronized (this.listeners) {
			this.listeners.clear();
			this.listenerArray = NO_LISTENERS;
		}
	}

	/**
	 * Checks to see if the list is empty.
	 *
	 * @return true if the list is empty.
	 */
	public boolean isEmpty() {
		// Valid because every path that empties the list (remove, clear, getAndClear) assigns
		// NO_LISTENERS, and add never leaves it empty.
		return this.listenerArray == NO_LISTENERS;
	}

	/**
	 * Obtains the listeners as an array. The array is shared with this list and must not be modified.
	 *
	 * @return the array of listeners
	 */
	public Object[] toArray() {
		return this.listenerArray;
	}

	/**
	 * Creates an array of the listeners and returns it.
	 *
	 * @param a
	 * @return a new array
	 */
	@SuppressWarnings("unchecked")
	public <X> X[] toArray(X[] a) {
		final Object[] localArray = this.listenerArray;
		if (a.length < localArray.length) {
			return Arrays.copyOf(localArray, localArray.length, (Class<? extends X[]>) a.getClass());
		}
		System.arraycopy(localArray, 0, a, 0, localArray.length);
		if (a.length > localArray.length) {
			// Example: 2 listeners copied into an array of length 5 set a[2] to null and leave
			// a[3] and a[4] untouched.
			a[localArray.length] = null;
		}
		return a;
	}

	/**
	 * Removes all listeners and returns those that were registered.
	 *
	 * @return an array of all listeners
	 */
	public Object[] getAndClear() {
		synchronized (this.listeners) {
			// The old snapshot is returned unchanged, because snapshots are never modified.
			Object[] arr = this.listenerArray;
			this.listeners.clear();
			this.listenerArray = NO_LISTENERS;
			return arr;
		}
	}
}
