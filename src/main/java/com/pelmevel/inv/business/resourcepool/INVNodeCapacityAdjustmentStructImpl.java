package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Inventory_Demand;
import com.pelmevel.shared.dbi.YFS_Inventory_Reservation;
import com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct;
import com.pelmevel.shared.inv.YFSInventoryStatusStruct;
import com.pelmevel.shared.inv.YFS_INVENTORY_MAIN_STRUCT;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;

/**
 * Holds the values of one node capacity adjustment. Fields are fixed in the constructor; only the
 * order line and header keys can be changed later through their setters.
 */
public  class INVNodeCapacityAdjustmentStructImpl implements INVNodeCapacityAdjustmentStruct
{
    private String sShipNode = null;
    private YFS_Inventory_Demand oDemand = null;
    private String sReservationID = null;
    private YTimestamp dateConsumptionDate = null;
    private double dInventoryAdjustmentQuantity = 0.0;
    private String sOrderReleaseKey = null;
    private boolean bIsPromisingCallMade = false;
    private YFS_INVENTORY_MAIN_STRUCT oInv = null;
    private String orderLineKey=null;
    private String orderHeaderKey=null;
    

    /**
     * Same as the full constructor with no explicit consumption date, so the date comes from the
     * main struct or the demand.
     */
    public INVNodeCapacityAdjustmentStructImpl(YFS_INVENTORY_MAIN_STRUCT oInvStruct,YFS_Inventory_Demand oAdjustDemand, double dChangeQty, YFSInventoryStatusStruct oInvStatusStruct, boolean bPromisingCallMade)
    {
        // Call the constructor with consumption date as null
    	this(oInvStruct, oAdjustDemand, dChangeQty, oInvStatusStruct, bPromisingCallMade, null);
    }
    
    /**
     * Builds a read-only view of one capacity adjustment. The consumption date is taken from the
     * explicit consumptionDate if given, then from the main struct's required ship date, then from
     * the demand's ship date. If both earlier sources are null, the chosen demand and its ship
     * date must be non-null.
     */
    public INVNodeCapacityAdjustmentStructImpl(YFS_INVENTORY_MAIN_STRUCT oInvStruct,YFS_Inventory_Demand oAdjustDemand,double dChangeQty,YFSInventoryStatusStruct oInvStatusStruct, boolean bPromisingCallMade, YTimestamp consumptionDate)
    {
        // Set the Inventory struct 
        oInv = oInvStruct;
        
        // Also work on setting the consumption date.
        // The consumption date could have come from any one of the following sources
        // where the later ones override the former ones.
        // (1) Demand Line Ship Date
        // (2) INVMain Required Ship Date
        // (3) Consumption Date
        
        // Update the demand if available.
        oDemand = (oInvStruct.oNewDemand != null) ? oInvStruct.oNewDemand : oAdjustDemand;
        
        // Update the ship node.
        sShipNode = (!YFCCommon.isVoid(oInvStruct.sShipNode)) ? oInvStruct.sShipNode : oAdjustDemand.getShipnode_Key();
        
        // Update the adjustment quantity.
        dInventoryAdjustmentQuantity = dChangeQty;
        
        // Set the consumption date according to the rules stated above.
        if(consumptionDate != null)
            dateConsumptionDate = consumptionDate;
        else if(oInvStruct.tRequiredShipDate != null)
            dateConsumptionDate = oInvStruct.tRequiredShipDate;
        else
            dateConsumptionDate = oDemand.getDemand_Ship_Date().getYTimestamp();
        
        // Update the promising called extension.
        bIsPromisingCallMade = bPromisingCallMade;
        
        // Update the reservation id.
        sReservationID = oInvStruct.sReservationId;
        
        // Update the order line, order header and order release keys.
        if (oInvStatusStruct != null) {
        	// Line, header and release keys are set only when a status struct is passed; with a
        	// null status struct all three stay null.
        	setOrderLineKey(oInvStatusStruct.getOrderLineKey());
            setOrderHeaderKey(oInvStatusStruct.getOrderHeaderKey());
			// A strictly positive change takes the "to" release key; zero or negative takes the
			// "from" key. The comparison goes through YFCDoubleUtils rather than a raw > on
			// doubles.
			if (YFCDoubleUtils.greaterThan(dInventoryAdjustmentQuantity, 0.0)) {
				sOrderReleaseKey = oInvStatusStruct.sToOrderReleaseKey;
			} else {
				sOrderReleaseKey = oInvStatusStruct.sFromOrderReleaseKey;
			}
		}
    }

    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getShipNode()
     */
    @Override
    public String getShipNode()
    {
        return sShipNode;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getInventoryDemand()
     */
    @Override
    public YFS_Inventory_Demand getInventoryDemand()
    {
        return oDemand;
    }

    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getInventoryMainStruct()
     */
    @Override
    public YFS_INVENTORY_MAIN_STRUCT getInventoryMainStruct()
    {
        return oInv;
    }

    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getReservationID()
     */
    @Override
    public String getReservationID()
    {
        return sReservationID;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getConsumptionDate()
     */
    @Override
    public YTimestamp getConsumptionDate()
    {
        return dateConsumptionDate;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getInventoryAdjustmentQuantity()
     */
    @Override
    public double getInventoryAdjustmentQuantity()
    {
        return dInventoryAdjustmentQuantity;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getOrderReleaseKey()
     */
    @Override
    public String getOrderReleaseKey()
    {
        return sOrderReleaseKey;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#isPromisingCalledForResourcePool()
     */
    @Override
    public boolean isPromisingCalledForResourcePool()
    {
        return bIsPromisingCallMade;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelmevel.shared.inv.INVNodeCapacityAdjustmentStruct#getInventoryReservation()
     */
    @Override
    public YFS_Inventory_Reservation getInventoryReservation()
    {
        /* get the reservation from the main struct */
        YFS_INVENTORY_MAIN_STRUCT itemMainStruct = this.getInventoryMainStruct();
        // The main struct is set in the constructor and never reassigned, so it can only be null
        // if null was passed; in that case no reservation is returned.
        if(itemMainStruct != null) {
        	return itemMainStruct.oItemReservation;
        } else {
        	return null;
        }
    }

    /**
     * Null unless set from the status struct or by the setter.
     */
    @Override
    public String getOrderLineKey() {
        return orderLineKey;
    }
    
    /**
     * Overrides the value taken from the status struct in the constructor.
     */
    public void setOrderLineKey(String orderLineKey) {
        this.orderLineKey = orderLineKey;
    }

    
    @Override
    public String getOrderHeaderKey() {
        return orderHeaderKey;
    }
    
    /**
     * Overrides the value taken from the status struct in the constructor.
     */
    public void setOrderHeaderKey(String orderHeaderKey) {
        this.orderHeaderKey = orderHeaderKey;
    }
}
