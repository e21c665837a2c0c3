// Stand-in bridge, not part of androidsvg: androidsvg 1.2.1 keeps SVG.getRootElement() protected, and
// editor2/fingerpaint/SVGHelper reads the root's children. A class in this package can reach it.
package com.caverock.androidsvg;

public final class SVGRoot {

    private SVGRoot() {
    }

    public static SVG.Svg of(SVG svg) {
        return svg.getRootElement();
    }
}
