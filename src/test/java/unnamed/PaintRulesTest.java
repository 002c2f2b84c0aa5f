package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules under the paint jobs: dirty regions and track interpolation. */
public class PaintRulesTest {
  @Test
  public void onlyTheMovingPartInsideItsClipIsDirty() {
    // A 20x20 fill moving from x 0 to 40 in 100 ms inside a 50x50 clip, beside a still fill.
    FrameHolder x = new FrameHolder(0);
    ElementGroup moving = new ElementGroup(new SizedViewport(0, 0, 0, 20, 20), new int[] {0}, new Slot[] {x}, 1);
    Vector<Visitor> nodes = new Vector<>(Arrays.asList(new SizedViewport(0, 100, 100, 10, 10), new ClippedGroup(moving, 0, 0, 50, 50)));
    ChildGroup root = new ChildGroup(nodes);
    FrameHolder.currentTime = 0;
    x.setLink(new InterpolatedTrack(0, new int[][] {{100, 40}}));
    PaintRecorder pass = new PaintRecorder(null);
    int[][] seen = new int[3][];
    for (int i = 0; i < 3; i++) {
      pass.reset(new int[] {50, 150, 200}[i], null, 320, 470);
      root.visit(pass);
      Bounds b = pass.getBounds();
      seen[i] = pass.isDirty() ? new int[] {b.left, b.top, b.right, b.bottom} : null;
    }
    assertEquals("[[20, 0, 40, 20], [40, 0, 50, 20], null]", Arrays.deepToString(seen));

    // Repainted: what is pending plus the last and new dirty areas; a new step repaints all.
    SizedRegion screen = new SizedRegion(null);
    screen.setSize(320, 470);
    screen.setRoot(root);
    assertEquals(new Bounds(0, 0, 320, 470), screen.computeDirtyRegion(1, new Bounds(), null));
    screen.applyClip(new Bounds(0, 0, 320, 470));
    assertEquals(new Bounds(20, 0, 40, 20), screen.computeDirtyRegion(1, new Bounds(20, 0, 40, 20), null));
    screen.applyClip(new Bounds(20, 0, 40, 20));
    assertEquals(new Bounds(20, 0, 50, 20), screen.computeDirtyRegion(1, new Bounds(40, 0, 50, 20), null));
    assertEquals(new Bounds(0, 0, 320, 470), screen.computeDirtyRegion(2, new Bounds(), null));
  }

  static int at(int flags, int[][] segments, int time) {
    InterpolatedTrack track = new InterpolatedTrack(flags, segments);
    track.attach(new ConstantTrack(0), 0);
    track.advanceTo(time);
    return track.getValue();
  }

  @Test
  public void tracksInterpolate() {
    ConstantTrack zero = new ConstantTrack(0);
    assertEquals(20, at(0, new int[][] {{100, 40}}, 50));
    assertEquals(50, at(0, new int[][] {{100, 100}, {100, 0}}, 150));
    // Quadratic and cubic segments longer than 46 s.
    assertEquals(50, at(0, new int[][] {{60000, 50, 100}}, 30000));
    assertEquals(50, at(0, new int[][] {{60000, 0, 100, 100}}, 30000));
    // A loop starts each lap from the last segment's end.
    assertEquals(50, at(1, new int[][] {{0, 0}, {100, 100}}, 250));
    // cvel: going on at 1000 a second from 500, then back to 0: the control point is 1000.
    InterpolatedTrack rising = new InterpolatedTrack(0, new int[][] {{1000, 1000}});
    rising.attach(zero, 1000);
    InterpolatedTrack back = new InterpolatedTrack(2, new int[][] {{1000, 0, 0}});
    back.attach(rising, 1500);
    back.advanceTo(2000);
    assertEquals(625, back.getValue());
    // The end snaps to the last value, and the track then stops changing.
    InterpolatedTrack track = new InterpolatedTrack(0, new int[][] {{100, 40}});
    track.attach(zero, 0);
    assertTrue(track.advanceTo(130));
    assertEquals(40, track.getValue());
    assertFalse(track.advanceTo(160));
  }
}
