package ru.prinoto.stickman.vp;

/**
 * Second copy of ProcessingService, run in its own process (:remote2); the name suffix gives its number.
 */
public class ProcessingService1 extends ProcessingService {
}
