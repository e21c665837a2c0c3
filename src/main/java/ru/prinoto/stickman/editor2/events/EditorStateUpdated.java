package ru.prinoto.stickman.editor2.events;

public class EditorStateUpdated {
}
