/*
 * Stand-in for checkout.Checkout (Android Checkout billing library, repackaged), which is not served.
 * Billing is not rebuilt: it holds the billing and products and never connects to a store.
 */
package checkout;

public class Checkout {
    private final Billing mBilling;
    private final Products mProducts;

    private Checkout(Billing billing, Products products) {
        mBilling = billing;
        mProducts = products;
    }

    public static Checkout forApplication(Billing billing, Products products) {
        return new Checkout(billing, products);
    }
}
