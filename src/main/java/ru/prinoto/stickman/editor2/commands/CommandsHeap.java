package ru.prinoto.stickman.editor2.commands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Commands kept per edge id between painter sessions
 */
public class CommandsHeap {

    public static final Map<Integer, List<BaseCommand>> sCommands = new HashMap<Integer, List<BaseCommand>>();
}
