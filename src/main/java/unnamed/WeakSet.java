/*
 * A set of weakly held objects that uses open addressing with linear probing over an array of
 * WeakReference, so members can disappear once they are collected. add rehashes when one more
 * element would fill more than half the table; the rehash drops cleared references and sizes the
 * new table at twice the estimated live count plus two. size counts occupied slots, cleared ones
 * included, until the next rehash. elements hands the current array to a WeakSetEnumerator.
 */
package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

public final class WeakSet {
	private WeakReference[] table;
	private int size;

	public WeakSet() {
		this(4);
	}

	private WeakSet(int initialCapacity) {
		this.table = new WeakReference[8];
		this.size = 0;
	}

	private void rehash() {
		// Estimate live entries by discounting cleared references.
		int live = this.size;
		for (int m = 0; m < this.table.length; m++) {
			Reference ref = this.table[m];
			if (ref != null && ref.get() == null && --live <= 0) {
				break;
			}
		}
		// Example: 5 occupied slots of which 2 are cleared give live 3 and a new table of 8.
		WeakReference[] newTable = new WeakReference[live + 1 << 1];
		int count = 0;
		for (int k = 0;; k++) {
			if (k >= this.table.length) {
				this.table = newTable;
				this.size = count;
				break;
			}
			WeakReference ref = this.table[k];
			if (ref == null) {
				continue;
			}
			Object value = ref.get();
			if (value == null) {
				continue;
			}
			count++;
			int n = (0x7FFFFFFF & value.hashCode())
					% newTable.length;
			for (;;) {
				if (newTable[n] == null) {
					newTable[n] = ref;
					break;
				}
				n++;
				n %= newTable.length;
			}
		}
	}

	public final Object getAny() {
		if (this.size == 0)
			return null;
		for (int i = 0; i < this.table.length; i++) {
			Reference ref = this.table[i];
			if (ref != null) {
				Object value = ref.get();
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	public final boolean add(Object value) {
		if (value == null)
			throw new NullPointerException("add");
		// Example: with a table of 8, an add at size 3 gives 2*(1+3)=8, which is not above 8, so
		// it fits; the next add rehashes.
		if (2 * (1 + this.size) > this.table.length)
			rehash();
		int i = (0x7FFFFFFF & value.hashCode()) % this.table.length;
		Reference ref;
		int cleared = -1;
		for (;;) {
			ref = this.table[i];
			if (ref == null)
				break;
			Object existing = ref.get();
			if (value == existing)
				return false;
			// An equal value is replaced by the new one and true is returned. Otherwise the first
			// cleared slot on the probe chain is reused, once no equal value follows it.
			if (value.equals(existing))
				break;
			if (existing == null && cleared < 0)
				cleared = i;
			i++;
			i %= this.table.length;
		}
		if (ref == null && cleared >= 0) {
			i = cleared;
			ref = this.table[i];
		}
		// size grows only when an empty slot is filled. Replacing an equal value or reusing a
		// cleared slot leaves it unchanged.
		if (ref == null)
			this.size = (1 + this.size);
		this.table[i] = new WeakReference(value);
		return true;
	}

	public final Enumeration elements() {
		return new WeakSetEnumerator(this.table);
	}

	public final boolean contains(Object value) {
		boolean found = false;
		// Probing skips cleared slots and stops at the first empty one; a null value is never
		// found.
		if (value != null) {
			int i = (0x7FFFFFFF & value.hashCode())
					% this.table.length;
			do {
				Reference ref = this.table[i];
				if (ref == null) {
					break;
				}
				Object existing = ref.get();
				if ((value == existing)
						|| (value.equals(existing))) {
					found = true;
					break;
				}
				i++;
				i %= this.table.length;
			} while (true);
		}
		return found;
	}
}
