// Stand-in for the ONE store IAP SDK (not the real one): a product's details. The SDK only names
// the type, so it has no members.
package com.onestore.iap.api;

public class ProductDetail {
}
