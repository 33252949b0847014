// Stand-in of the host platform's kd.bos.form.control class: SplitDirection.
package kd.bos.form.control;

/** A side of a split container. */
public enum SplitDirection {
    left,
    right,
    up,
    down
}
