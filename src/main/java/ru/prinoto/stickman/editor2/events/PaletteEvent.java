package ru.prinoto.stickman.editor2.events;

public class PaletteEvent {

    public int mColor;

    public PaletteEvent(int color) {
        mColor = color;
    }
}
