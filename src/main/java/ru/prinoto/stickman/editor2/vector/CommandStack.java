/*
 * An ordered list of commands; copy() builds a new stack filled with each command's copy() result.
 */
package ru.prinoto.stickman.editor2.vector;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.commands.BaseCommand;

public class CommandStack extends LinkedList<BaseCommand> {

	public CommandStack copy() {
		CommandStack newstack = new CommandStack();
		for (BaseCommand bc : this) {
			newstack.add(bc.copy());
		}
		return newstack;
	}

}
