/*
 * Keeps values sorted by time in an ObjectQueue of TimedEntry objects, so poll yields the earliest
 * entry. insert binary-searches the live region between head and tail and shifts later entries up,
 * and entries with equal times keep their insertion order. toString counts entries whose time is
 * at or before the current clock.
 */
package unnamed;

public final class TimedQueue {
   private final ObjectQueue queue = new ObjectQueue();

   public final int insert(long time, Object value) {
      // Growing first guarantees a free slot at tail for the shift. grow also resets head to 0, so
      // the search bounds are read after it.
      if(this.queue.tail >= this.queue.elements.length) {
         this.queue.grow();
      }

      int low = this.queue.head;
      int high = this.queue.tail;

      // Binary search for the slot after all entries with a time <= the new one.
      while(low < high) {
         int mid = low + high - 1 >> 1;
         if(time >= ((TimedEntry)this.queue.elements[mid]).time) {
            low = mid + 1;
         } else {
            high = mid;
         }
      }

      // Shifts later entries up by one to open slot low.
      System.arraycopy(this.queue.elements, low, this.queue.elements, low + 1, this.queue.tail - low);
      TimedEntry entry = new TimedEntry();
      entry.value = value;
      entry.time = time;
      this.queue.elements[low] = entry;
      ++this.queue.tail;
      // Returns the new entry's position from the front, where 0 means it will be polled next.
      // Example: with times 5 and 10 queued, inserting 10 gives position 2.
      return low - this.queue.head;
   }

   public final boolean isEmpty() {
      return this.queue.isEmpty();
   }

   public final long peekTime() {
      long time;
      if(this.queue.tail <= this.queue.head) {
         time = -1L;
      } else {
         time = ((TimedEntry)this.queue.elements[this.queue.head]).time;
      }

      return time;
   }

   public final Object poll() {
      Object entry;
      Object value;

      entry = this.queue.poll();
      if(entry != null) {
         value = ((TimedEntry)entry).value;
      } else {
         value = null;
      }

      return value;
   }

   @Override
   public final String toString() {
      int size = this.queue.tail - this.queue.head;
      long now = System.currentTimeMillis();
      int index = this.queue.head;

      int ready;
      for(ready = 0; index < this.queue.tail && ((TimedEntry)this.queue.elements[index]).time <= now;) {
         ++index;
         ++ready;
      }

      // The time until the next entry is shown only when nothing is due yet.
      return new StringBuffer().append("size: ").append(size).append(" ready: ").append(ready).append(size > 0 && ready == 0?new StringBuffer().append(" next: ").append(this.peekTime() - now).toString():"").toString();
   }
}
