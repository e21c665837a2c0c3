/*
 * Static registry that keeps one tool instance per TOOL value and tracks which tool is current.
 * setTool swaps the current tool and notifies mOnToolChangedListener, and getCurrentTool falls
 * back to the selector when none is set. POLYGON has no registered instance, so getTool(POLYGON)
 * returns null.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

public class ToolsManager {
	
	public enum TOOL {SELECTOR, FREEHAND, RECTANGLE, OVAL, BEZIER, POLYGON}
	
	private static Map<TOOL, BaseTool> sTools = new HashMap<TOOL, BaseTool>(5);
	
	public static BaseTool sCurrentTool;
	
	static {
		sTools.put(TOOL.SELECTOR, new SelectorTool());
		sTools.put(TOOL.RECTANGLE, new RectangleTool());
		sTools.put(TOOL.OVAL, new OvalTool());
		sTools.put(TOOL.BEZIER, new BezierTool());
		sTools.put(TOOL.FREEHAND, new FreeHandTool());
	}
	
	public static OnToolChangedListener mOnToolChangedListener; 
	
	public interface OnToolChangedListener {
		public void onToolSelected(TOOL tool);
	}
	
	public static BaseTool getCurrentTool() {
		// Falls back to the selector without storing it, so sCurrentTool stays null until setTool
		// is called.
		return sCurrentTool == null ? getTool(TOOL.SELECTOR) : sCurrentTool;
	}
	
	public static BaseTool getTool(TOOL tool) {
		return sTools.get(tool);
	}
	
	public static boolean is(TOOL tool) {
		// Compares instances. Before any setTool, sCurrentTool is null, so this is false for every
		// registered tool but true for POLYGON, whose lookup also returns null.
		return sTools.get(tool) == sCurrentTool;
	}
	
	public static BezierCommand selectedBC() {
		if (is(TOOL.BEZIER) || is(TOOL.SELECTOR)) {
			// Reads the shared mCommand field of whichever of the two tools is current.
			return getCurrentTool().mCommand;
		}
		return null;
	}
	
	public static BaseTool setTool(TOOL tool) {
		// The listener is told even when the same tool is selected again.
		sCurrentTool = getTool(tool);
		if (mOnToolChangedListener != null) {
			mOnToolChangedListener.onToolSelected(tool);
		}
		return sCurrentTool;
	}
	
}
