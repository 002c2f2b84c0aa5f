package unnamed;

/**
 * Entries stay sorted by time ascending, and equal times keep insertion order.
 */
public final class TimedQueue {
   private final ObjectQueue queue = new ObjectQueue();

   public final int insert(long l, Object object) {
      // Makes room for one more slot before the shift below. grow may move head to 0, so head and
      // tail are read only after it.
      if(this.queue.tail >= this.queue.elements.length) {
         this.queue.grow();
      }

      int i = this.queue.head;
      int j = this.queue.tail;

      // Binary search for the slot after all entries with time <= l.
      while(i < j) {
         int k = i + j - 1 >> 1;
         if(l >= ((TimedEntry)this.queue.elements[k]).time) {
            i = k + 1;
         } else {
            j = k;
         }
      }

      // Shifts later entries up by one to open slot i.
      System.arraycopy(this.queue.elements, i, this.queue.elements, i + 1, this.queue.tail - i);
      TimedEntry timedentry = new TimedEntry();
      timedentry.value = object;
      timedentry.time = l;
      this.queue.elements[i] = timedentry;
      ++this.queue.tail;
      // Position relative to head. 0 means the new entry is now first.
      return i - this.queue.head;
   }

   public final boolean isEmpty() {
      return this.queue.isEmpty();
   }

   /**
    * Returns -1 when empty.
    */
   public final long peekTime() {
      long l;
      if(this.queue.tail <= this.queue.head) {
         l = -1L;
      } else {
         l = ((TimedEntry)this.queue.elements[this.queue.head]).time;
      }

      return l;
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
      ObjectQueue objectQueue = this.queue;
      int size = objectQueue.tail - objectQueue.head;
      long l = System.currentTimeMillis();
      int j = this.queue.head;

      int k;
      // Counts entries already due. The sorted order lets the scan stop at the first future time.
      for(k = 0; j < this.queue.tail && ((TimedEntry)this.queue.elements[j]).time <= l;) {
         ++j;
         ++k;
      }

      return new StringBuffer().append("size: ").append(size).append(" ready: ").append(k).append(size > 0 && k == 0?new StringBuffer().append(" next: ").append(this.peekTime() - l).toString():"").toString();
   }
}
