package ru.prinoto.stickman.interpolator;

import java.util.List;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public interface IInterpolator {

    /** Builds the in-between frames from start (at index since) to end. */
    List<Frame> interpolate(Frame start, int since, Frame end, int frames, Scene scene);
}
