package com.pelmevel.inv.business.inventory.load;

import com.pelmevel.inv.business.inventory.logging.YCPTransactionTimer;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;

/**
 * Load inventory mismatch - This processes the input and inserts/updates
 * the YFS_Inventory_Supply_Temp table.
 * 
 * The input is processed in batches: each batch is written to the DB and
 * then cleared from memory. The batch size is taken from the input or,
 * if not given, from a property.
 */
public class INVLoadInventoryMismatch implements YFCCollectionThreshold <YFS_Inventory_Supply_Temp_Collection>
{   
	private static YFCLogCategory cat = YFCLogCategory.instance(INVLoadInventoryMismatch.class);
	
	public INVLoadInventoryMismatch(){ } 

    public YFCDocument loadInventoryMismatch(YFSContext oEnv, YFCDocument inDoc) 
    {
        long s = System.currentTimeMillis();
        
        cat.beginTimer("loadInventoryMismatchQuickMode");
        
        // Starts empty so that timer facts still have a value if the root element check throws.
        String id="";
        YCPTransactionTimer timer = YCPTransactionTimer.getInstance(oEnv);

        try
        {
            YFCElement eRootElem = inDoc.getDocumentElement();
            if (eRootElem == null) {
                throw new YFCException("YFS10363");
            }
            
            id = eRootElem.getAttribute("YantraMessageGroupID");
            timer.addFact("YantraMessageGroupID", id );
            timer.begin(cat,"loadInventoryMismatchQuickMode");
            
            // A missing or zero BatchSize falls back to the property; if that property is missing
            // or not a number, parseInt throws.
            int batchSize = eRootElem.getIntAttribute("BatchSize");
            if( YFCCommon.isVoid(batchSize) || batchSize == 0 )
            {
                // get the batch size from the property file
                String sProp = YFSSystem.getProperty("yfs.loadInventoryMismatch.maxNumRecordsPerBatch");
                batchSize = Integer.parseInt(sProp);
            }
            
            YFS_Inventory_Supply_Temp_Collection collection = YFS_Inventory_Supply_Temp_Collection.newInstance( oEnv );
            collection.setThreshold( batchSize );
            
            // reuse the output document
            YFCDocument outDoc = null;
                        
            // Each pass reads up to batchSize records, writes them, appends them to the same
            // output document and clears memory. For example, 2500 records with a batch size of
            // 1000 take three passes.
            do {
                // read the xml into the collection
                collection.readXML( eRootElem );
                
                // perform db operations
                collection.performDBOperations();
                
                // get the output xml
                outDoc = collection.getXML( outDoc );
                
                // clean up    
                collection.clear();
            }
            while( collection.hasMore() );
            
            // Returns the document built over all passes.
            return outDoc; 
        }
        finally
        {
            // Both timers are closed even when an exception is thrown.
            cat.endTimer("loadInventoryMismatchQuickMode");
            timer.end(cat,"loadInventoryMismatchQuickMode");
        }
    }
    
    /**
     * No Op
     */
    @Override
    public void thresholdReached(YFS_Inventory_Supply_Temp_Collection collection) 
    {
    }    
}
