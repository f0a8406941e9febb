package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A product for sale with a kiosk item, as given in the kiosk XML.
 */
public class Product implements Serializable {

    private static final long serialVersionUID = -3385116519036263372L;

    private final String productId;

    public Product(String productId, String price, String description) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
