package ru.prinoto.stickman;

import android.os.Bundle;

import ru.prinoto.stickman.units.Scene;

/** A screen that can show the frame range picker (long tap on the frames bar). */
public interface IRangeDialog {

    void showRangeDialog(Scene scene, Bundle bundle);
}
