/*
 * Scene node that also takes numbered commands changing its parameters.
 */
package unnamed;

public interface RangeControl extends Visitor {
    void applyCommand(int command, int value);
}
