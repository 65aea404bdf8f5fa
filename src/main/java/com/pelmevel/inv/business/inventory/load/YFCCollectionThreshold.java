package com.pelmevel.inv.business.inventory.load;

/**
 * Used to help determine if an object can determine the size of
 * the collection it holds and can notify when a threshold is
 * reached.
 * 
 */
public interface YFCCollectionThreshold<T extends YFCEntityCollection> {

    /**
     * Called when the size of this collection has reached the threshold or when
     * eof is detected.
     */
    public void thresholdReached( T collection );
}
