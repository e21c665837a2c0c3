package ru.prinoto.stickman.vp;

/**
 * Third copy of ProcessingService, run in its own process (:remote3); the name suffix gives its number.
 */
public class ProcessingService2 extends ProcessingService {
}
