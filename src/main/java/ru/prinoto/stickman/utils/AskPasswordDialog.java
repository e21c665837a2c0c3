/*
 * Declares an empty class with no fields or methods.
 */
package ru.prinoto.stickman.utils;

public class AskPasswordDialog {
}
