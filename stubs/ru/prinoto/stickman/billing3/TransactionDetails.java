/*
 * Stand-in for ru.prinoto.stickman.billing3.TransactionDetails (anjlab in-app billing v3, repackaged),
 * which is not served. No purchase ever happens, so it carries no data.
 */
package ru.prinoto.stickman.billing3;

public class TransactionDetails {
}
