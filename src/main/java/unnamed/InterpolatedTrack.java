/*
 * Animated value that plays through segments of lines or quadratic and cubic curves over time,
 * optionally looping. Each segment row is {duration, points...}: two entries give a line to the
 * end value, three add one control point, four add two. attach starts the track at a given time
 * from the previous link's value, advanceTo moves position forward and recomputes value, and
 * getSlope gives the current rate per 1000 time units, which a following track with flag 2 uses to
 * continue smoothly.
 */
package unnamed;

public final class InterpolatedTrack implements Link {
    /**
     * Absolute end time of the current segment; with segmentStartTime it bounds the segment being
     * interpolated.
     */
    private int segmentEndTime;
    private int segmentIndex;
    private int controlB;
    /**
     * Time at which a non-looping track stops on lastValue; Integer.MAX_VALUE when looping.
     */
    private int endTime;
    private int value;
    /**
     * Final point of the last segment, the value held once endTime is reached.
     */
    private int lastValue;
    private int segmentStartTime;
    private int segmentFrom;
    private int segmentTo;
    /**
     * Sum of all segment durations, the length of one lap.
     */
    private int totalLength;
    /**
     * Latest time reached; advanceTo never moves it backwards.
     */
    private int position;
    private int[][] segments;
    /**
     * Row length of the current segment, 2 to 4, which selects the curve formula.
     */
    private int segmentPointCount;
    private int controlA;
    private boolean loop;
    private boolean continueVelocity;
    private final int segmentCount;

    public InterpolatedTrack(int flags, int[][] segmentData) {
        // An empty array becomes one null row, which the loop below turns into the zero-length
        // segment {0, 0}.
        if (segmentData.length <= 0) {
            segmentData = new int[1][];
        }

        // Flag bit 1 loops; bit 2 continues the previous track's slope in attach.
        this.loop = (flags & 1) != 0;
        this.continueVelocity = (flags & 2) != 0;
        this.segments = segmentData;
        this.segmentCount = this.segments.length;
        this.totalLength = 0;

        for(int index = 0; index < this.segmentCount; ++index) {
            int[] segment = this.segments[index];
            // Rows are normalized to 2 to 4 entries, zero-padding short rows and truncating long
            // ones; e.g. {100, 5, 6, 7, 8} becomes {100, 5, 6, 7}.
            if (segment == null) {
                segment = new int[2];
            } else if (segment.length < 2 || segment.length > 4) {
                int[] resized = new int[Math.max(2, Math.min(4, segment.length))];
                System.arraycopy(segment, 0, resized, 0, Math.min(resized.length, segment.length));
                segment = resized;
            }

            // Negative durations count as 0.
            segment[0] = Math.max(segment[0], 0);
            this.segments[index] = segment;
            this.totalLength += this.segments[index][0];
        }

        // Read after normalization, so lastValue is the final point of the stored last row.
        int[] last = this.segments[this.segmentCount - 1];
        this.lastValue = last[last.length - 1];
    }

    /**
     * Computes from + (to - from) * elapsed / duration in long arithmetic; e.g. elapsed 25 of 100
     * from 10 to 50 gives 20. duration must be nonzero.
     */
    private static int interpolateLinear(long elapsed, int duration, int from, int to) {
        return (int)((long)from + (long)(to - from) * elapsed / (long)duration);
    }

    // Quadratic Bezier in power form
    private static int interpolateQuadratic(long elapsed, int duration, int from, int control, int to) {
        // Expands from + 2(control - from)t + (to - 2control + from)t² with t = elapsed/duration,
        // dividing once; e.g. from 0, control 100, to 0 at elapsed 5 of 10 gives 1000 * 5 / 100 =
        // 50.
        long numerator = (long)(control - from) * 2 * duration + (long)(to - control * 2 + from) * elapsed;
        return (int)((long)from + numerator * elapsed / ((long)duration * duration));
    }

    /**
     * Afterwards segmentEndTime is this segment's end time. Linear segments leave the control
     * fields unchanged.
     */
    private void enterSegment(int index, int startValue) {
        int[] segment = this.segments[index];
        this.segmentIndex = index;
        // Segments are contiguous: each starts where the previous one ended.
        this.segmentStartTime = this.segmentEndTime;
        this.segmentFrom = startValue;
        this.segmentEndTime = this.segmentStartTime + segment[0];
        this.segmentPointCount = segment.length;
        // The point count decides which entries are control points and which one is the end value.
        switch(this.segmentPointCount) {
            case 3:
                this.controlA = segment[1];
                this.segmentTo = segment[2];
                break;
            case 4:
                this.controlA = segment[1];
                this.controlB = segment[2];
                this.segmentTo = segment[3];
                break;
            default:
                this.segmentTo = segment[1];
        }

    }

    @Override
    public final int getValue() {
        return this.value;
    }

    @Override
    public final void attach(Link previous, int time) {
        // The track starts at time; a non-looping track ends one lap later.
        this.segmentEndTime = time;
        this.endTime = this.loop ? Integer.MAX_VALUE : this.segmentEndTime + this.totalLength;
        // The previous link is brought up to time first, so the start value is the one it has now.
        previous.advanceTo(time);
        this.value = previous.getValue();
        this.enterSegment(0, this.value);
        if (this.continueVelocity) {
            // Continues the previous slope: getSlope is change per 1000 time units. e.g. slope
            // 2000 over a 500-long 3-point segment puts controlA 500 above the start value.
            this.controlA = this.value + (int)((long)previous.getSlope() * (long)(this.segmentEndTime - this.segmentStartTime) / (long)((this.segmentPointCount - 1) * 1000));
        }

    }

    @Override
    public final boolean advanceTo(int time) {
        // Returns false once a non-looping track has ended, and true without recomputing when time
        // is not past position, so the track never runs backwards.
        if (this.position >= this.endTime) {
            return false;
        } else if (this.position >= time) {
            return true;
        } else {
            this.position = time;
            // Reaching endTime snaps to lastValue exactly instead of evaluating the curve.
            if (this.position >= this.endTime) {
                this.value = this.lastValue;
                return true;
            } else {
                if (this.position >= this.segmentEndTime) {
                    // Only a looping track can be a whole lap or more past the current segment,
                    // because a non-looping one ends one lap after its start.
                    if (this.position >= this.segmentEndTime + this.totalLength) {
                        // Skips whole laps; e.g. length 300, segmentEndTime 100, position 1000
                        // moves segmentEndTime to 1000.
                        this.segmentEndTime += (this.position - this.segmentEndTime) / this.totalLength * this.totalLength;
                    }

                    // Walks forward through the segments, wrapping by modulo, until one ends after
                    // position, adding each skipped length to segmentEndTime; e.g. lengths {100,
                    // 200}, segment 0 ending at 100 and position 350 skip segment 1 to reach 300
                    // and pick segment 0 spanning 300 to 400.
                    int next = 0;

                    for(int step = 1; step <= this.segmentCount; ++step) {
                        next = (this.segmentIndex + step) % this.segmentCount;
                        int length = this.segments[next][0];
                        if (this.segmentEndTime + length > this.position) {
                            break;
                        }

                        this.segmentEndTime += length;
                    }

                    // A segment starts at the end point of the one before it in the cycle, so
                    // after a wrap the first segment starts from the last segment's end, not from
                    // the value attach took.
                    int[] previous = this.segments[(this.segmentCount + next - 1) % this.segmentCount];
                    this.enterSegment(next, previous[previous.length - 1]);
                }

                // A zero-length segment leaves value unchanged rather than dividing by a zero
                // duration.
                if (this.segmentEndTime == this.segmentStartTime) {
                    return true;
                } else {
                    switch(this.segmentPointCount) {
                        case 3:
                            this.value = interpolateQuadratic(this.position - this.segmentStartTime, this.segmentEndTime - this.segmentStartTime, this.segmentFrom, this.controlA, this.segmentTo);
                            break;
                        case 4:
                            // Cubic Bezier in power form
                            long elapsed = (long)(this.position - this.segmentStartTime);
                            int duration = this.segmentEndTime - this.segmentStartTime;
                            int from = this.segmentFrom;
                            int first = this.controlA;
                            int second = this.controlB;
                            int to = this.segmentTo;
                            long durationSquared = (long)duration * duration;
                            // Evaluates from + 3(a - from)t + 3(b - 2a + from)t² + (to - 3(b - a)
                            // - from)t³ in nested form with t = elapsed/duration, dividing once by
                            // duration cubed.
                            this.value = (int)(elapsed * (((to - (second - first) * 3 - from) * elapsed + (second - first * 2 + from) * 3 * duration) * elapsed + (first - from) * 3 * durationSquared) / (duration * durationSquared) + from);
                            break;
                        default:
                            this.value = interpolateLinear(this.position - this.segmentStartTime, this.segmentEndTime - this.segmentStartTime, this.segmentFrom, this.segmentTo);
                    }

                    return true;
                }
            }
        }
    }

    @Override
    public final int getSlope() {
        // Gives the derivative per 1000 time units, or 0 once a non-looping track has ended or in
        // a zero-length segment.
        int duration = this.segmentEndTime - this.segmentStartTime;
        if (this.position < this.endTime && duration != 0) {
            switch(this.segmentPointCount) {
                case 3:
                    // The quadratic's derivative is twice a line between the control-point
                    // differences; e.g. from 0, control 100, to 0 at elapsed 5 of 10 gives 2000 *
                    // 0 / 10 = 0, the curve's peak.
                    return (int)(2000L * (long)interpolateLinear(this.position - this.segmentStartTime, duration, this.controlA - this.segmentFrom, this.segmentTo - this.controlA) / (long)duration);
                case 4:
                    // The cubic's derivative is three times the quadratic through the three
                    // successive point differences.
                    return (int)(3000L * (long)interpolateQuadratic(this.position - this.segmentStartTime, duration, this.controlA - this.segmentFrom, this.controlB - this.controlA, this.segmentTo - this.controlB) / (long)duration);
                default:
                    // A line's slope is constant; e.g. 10 to 50 over 100 gives 400.
                    return (int)(1000L * (long)(this.segmentTo - this.segmentFrom) / (long)duration);
            }
        } else {
            return 0;
        }
    }
}
