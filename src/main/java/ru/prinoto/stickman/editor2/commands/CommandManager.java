package ru.prinoto.stickman.editor2.commands;

public interface CommandManager {

    public boolean commitCommand(BaseCommand cmd);

    public Command getNextCommand();

    public boolean hasNextCommand();

    public void resetAndClear();

    int getNumberOfCommands();

    boolean hasCommands();
}
