/*
 * A FIFO queue over an array in which head and tail only advance and poll nulls each slot it
 * takes; add calls grow only when tail reaches the end of the array. grow doubles the array when
 * it is at least seven-eighths full, compacts live elements to the front otherwise, or halves an
 * empty array larger than 32, and it always resets head to 0. TimedQueue uses these
 * package-private fields directly.
 */
package unnamed;

public final class ObjectQueue {
   Object[] elements;
   int head;
   int tail;

   public ObjectQueue() {
      this.head = 0;
      this.tail = 0;
      this.elements = new Object[32];
   }

   public final Object poll() {
      int tail = this.tail;
      int head = this.head;
      Object element;
      // A null result also signals an empty queue.
      if(tail > head) {
         Object[] items = this.elements;
         element = items[head];
         items[head] = null;
         this.head = head + 1;
      } else {
         element = null;
      }

      return element;
   }

   public final void add(Object object) {
      while(true) {
         Object[] items = this.elements;
         int tail = this.tail;
         int capacity = items.length;
         if(tail >= capacity) {
            this.grow();
         } else {
            items[tail] = object;
            this.tail = tail + 1;
            return;
         }
      }
   }

   public final boolean isEmpty() {
      boolean empty;
      if(this.head == this.tail) {
         empty = true;
      } else {
         empty = false;
      }

      return empty;
   }

   final void grow() {
      Object[] items = this.elements;
      int tail = this.tail;
      int head = this.head;
      int count = tail - head;
      int capacity = items.length;
      // Example with capacity 32: 28 or more live elements double it to 64, while fewer are moved
      // down in place.
      if(count >= capacity - (capacity >>> 3)) {
         capacity <<= 1;
         Object[] grown = new Object[capacity];
         System.arraycopy(items, head, grown, 0, count);
         this.elements = grown;
      } else if(count > 0) {
         System.arraycopy(items, head, items, 0, count);
         int clearFrom;
         // Slots below head were already nulled by poll, so clearing starts at whichever of count
         // and head is larger.
         if(head <= count) {
            clearFrom = count;
         } else {
            clearFrom = head;
         }

         for(head = clearFrom; head < capacity; ++head) {
            items[head] = null;
         }
      } else if(capacity > 32) {
         this.elements = new Object[capacity >>> 1];
      }

      this.head = 0;
      this.tail = count;
   }
}
