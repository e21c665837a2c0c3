package ru.prinoto.stickman.widgets;

public interface RangeCallback {

    /** from and to are 1-based frame numbers, as shown in the picker. */
    void onRangeSelected(int from, int to);
}
