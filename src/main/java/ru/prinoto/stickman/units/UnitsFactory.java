/*
 * Creates the Unit for a frame: a SpeechBubble only when the unit name is exactly "bubble", and a
 * plain Unit otherwise, including for a null name.
 */
package ru.prinoto.stickman.units;

public class UnitsFactory {

    public enum TYPE {
        UNIT, SPEECH_BUBBLE, HANDLER;
    }

    public static Unit createInstance(String unitName, Frame frame) {
        Unit unit;
        if (unitName != null && unitName.equals("bubble")) {
            unit = new SpeechBubble(frame);
        } else {
            unit = new Unit(frame);
        }

        return unit;
    }
}
