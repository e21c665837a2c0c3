/*
 * Event telling listeners the model changed, with a flag for whether the whole view should be
 * invalidated.
 */
package ru.prinoto.stickman.editor2.events;

public class ModelUpdated {
	
	public boolean fullInvalidate = false;

	public ModelUpdated(boolean fullInvalidate) {
		super();
		this.fullInvalidate = fullInvalidate;
	}
}
