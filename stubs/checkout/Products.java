/*
 * Stand-in for checkout.Products (Android Checkout billing library, repackaged), which is not served:
 * the list of product ids per product type.
 */
package checkout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Products {
    private final Map<String, List<String>> mMap = new HashMap<String, List<String>>();

    private Products() {
    }

    public static Products create() {
        return new Products();
    }

    public Products add(String product, List<String> skus) {
        mMap.put(product, new ArrayList<String>(skus));
        return this;
    }
}
