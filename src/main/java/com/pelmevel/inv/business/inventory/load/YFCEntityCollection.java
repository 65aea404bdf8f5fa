package com.pelmevel.inv.business.inventory.load;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * A series of methods to load entity collections from a XML as well
 * populate them onto an XML.
 */
public interface YFCEntityCollection<T>{

    /**
     * Sets the threshold for the size of the collection.
     */
    public void setThreshold( int threshold );
    
    /**
     * Reads the XML into the current collection object. 
     * @param inElem - input XML element
     */
    public YFCEntityCollection<T> readXML( YFCElement inElem );

    /**
     * Populates the XML with the entire collection or the
     * unflushed collection.
     * 
     * @param inDoc - populate XML insides this doc
     * @return The output XML
     */
    public YFCDocument getXML( YFCDocument inDoc );
    
    /**
     * Checks if there are more inputs left to read
     */
    public boolean hasMore();

    /**
     * Perform DB operations
     */
    public void performDBOperations();
    
    /**
     * Clear the entities that have been batched into this collection.
     */
    public void clear();
}
