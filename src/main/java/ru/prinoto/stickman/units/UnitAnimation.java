/*
 * Holds one unit's animation settings: a unit name, a period, a loop flag and an optional frame
 * window. It converts them to and from JSON through the application's shared Gson instance.
 */
package ru.prinoto.stickman.units;

import ru.prinoto.stickman.StickmanApp;

public class UnitAnimation {
    public String unitname;
    public int period;
    public boolean loop;

    public int startFrame = -1;
    public int endFrame = -1;

    public static final int MIN_PERIOD = 3;
    public static final int MAX_PERIOD = 53;

    public UnitAnimation(String unit, int p, int startFrame, int endFrame, boolean l) {
        unitname = unit;
        period = p;
        this.startFrame = startFrame;
        this.endFrame  = endFrame;
        loop = l;
    }

    public UnitAnimation(UnitAnimation anim) {
        set(anim);
    }

    /**
     * Parses into a temporary object and copies its five fields into this one, so this instance
     * keeps its identity.
     */
    public void fromString(String json) {
        set(StickmanApp.sGson.fromJson(json, UnitAnimation.class));
    }

    /**
     * When both bounds are -1 there is no window and every frame is in range; otherwise both ends
     * count, e.g. start 2 and end 5 accept frames 2 through 5 and reject 6.
     */
    public boolean inRange(int frameNo) {
        if (startFrame == -1 && endFrame == -1 || startFrame <= frameNo && endFrame >= frameNo) {
            return true;
        }
        return false;
    }

    public void set(UnitAnimation anim) {
         unitname = anim.unitname;
         period = anim.period;
         startFrame = anim.startFrame;
         endFrame = anim.endFrame;
         loop = anim.loop;
    }

    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }
}
