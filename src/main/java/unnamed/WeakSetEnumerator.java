/*
 * Walks a WeakReference array in index order and yields only referents still alive. It looks one
 * element ahead: seek stores the next live value, which also holds it strongly until it is
 * returned, so hasMoreElements can answer without reading the table.
 */
package unnamed;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Enumeration;

final class WeakSetEnumerator implements Enumeration {
	private WeakReference[] table;
	private int index;
	private Object next;

	WeakSetEnumerator(WeakReference[] table) {
		this.table = table;
		seek(0);
	}

	private void seek(int start) {
		if (start < this.table.length) {
			int i = start;
			for (;;) {
				if (i >= this.table.length) {
					break;
				}
				Reference ref = this.table[i];
				if (ref == null) {
					i++;
					continue;
				}
				Object value = ref.get();
				if (value == null) {
					i++;
					continue;
				}
				this.next = value;
				this.index = i;
				return;
			}
		}
		// When the array is exhausted, index is parked at the table length so any later seek finds
		// nothing.
		this.next = null;
		this.index = this.table.length;
	}

	@Override
	public final boolean hasMoreElements() {
		return this.next != null;
	}

	@Override
	public final Object nextElement() {
		Object value = this.next;
		seek(1 + this.index);
		return value;
	}
}
