/*
 * Pairs a value with the time TimedQueue sorts it by.
 */
package unnamed;

final class TimedEntry {
   long time;
   Object value;
}
