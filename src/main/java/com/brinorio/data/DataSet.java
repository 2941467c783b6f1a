package com.brinorio.data;

/**
 * The items a query produced.
 */
public interface DataSet extends Iterable<Item> {
    int size();
}
