package com.midaza.product.t7;

import com.midaza.product.Product;

/**
 * The client/server edition t7. It has a dictionary and the native kernel, like e7.
 * Product.get() loads this class by name, so only a jar that contains it (see
 * product/component/common/T7SDK) can choose t7.
 */
public class T7Product extends Product
{
    public T7Product()
    {
        super("t7", "poet");
    }
}
