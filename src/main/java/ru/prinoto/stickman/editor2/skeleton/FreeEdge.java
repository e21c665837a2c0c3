package ru.prinoto.stickman.editor2.skeleton;

/**
 * An edge not yet attached to the unit (EditView's attaching mode).
 */
public class FreeEdge extends EditEdge {

    public FreeEdge() {
        super();
    }
}
