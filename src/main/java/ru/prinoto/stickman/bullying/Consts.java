package ru.prinoto.stickman.bullying;

/**
 * Billing constants used by PurchaseDatabase.
 */
public class Consts {

    /** Purchase states as stored (by ordinal) in the purchase history. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** Unknown indexes count as canceled, so they never unlock anything. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
