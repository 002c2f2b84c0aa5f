package unnamed;

/**
 * Array-backed FIFO whose live elements sit in [head, tail). Polled slots are nulled so the queue
 * keeps no reference to them.
 */
public final class ObjectQueue {
   Object[] elements;
   int head;
   int tail;

   public ObjectQueue() {
      this.head = 0;
      this.tail = 0;
      this.elements = new Object[32];
   }

   /**
    * Returns null when empty, which cannot be told apart from a queued null.
    */
   public final Object poll() {
      int tail = this.tail;
      int head = this.head;
      Object element;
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
      boolean flag;
      if(this.head == this.tail) {
         flag = true;
      } else {
         flag = false;
      }

      return flag;
   }

   /**
    * Moves the live run to index 0. Capacity doubles when live count reaches 7/8 of it, e.g. 28 of
    * 32. An empty queue larger than 32 halves.
    */
   final void grow() {
      Object[] items = this.elements;
      int i = this.tail;
      int j = this.head;
      int k = i - j;
      int l = items.length;
      if(k >= l - (l >>> 3)) {
         l <<= 1;
         Object[] grown = new Object[l];
         System.arraycopy(items, j, grown, 0, k);
         this.elements = grown;
      } else if(k > 0) {
         System.arraycopy(items, j, items, 0, k);
         int i1;
         // Slots between the live count and the old head were already nulled by poll, so clearing
         // starts at the larger of the two.
         if(j <= k) {
            i1 = k;
         } else {
            i1 = j;
         }

         for(j = i1; j < l; ++j) {
            items[j] = null;
         }
      } else if(l > 32) {
         this.elements = new Object[l >>> 1];
      }

      this.head = 0;
      this.tail = k;
   }
}
