/*
 * Holds the capacity and consumption figures for one resource pool date or slot, all stored in a
 * single capacity UOM. Setters convert incoming quantities into that UOM, and getters convert them
 * out to the UOM the caller asks for. Availability is derived from these figures using one of
 * three bases: resource capacity, capacity plus supplemental capacity, or plain capacity. For a
 * non-root slot, that result is capped by the parent's availability. A solver variable created by
 * addProblemToSolverVariables tracks quantity consumed during solving: getAvailableQty subtracts
 * it and assignQty writes it. appendXML writes the figures into an element filtered by a template,
 * then rewrites time-based figures in work days when the pool transacts in work days.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.solver.YCPSlvDouble;
import com.pelmevel.ycp.solver.YCPSlvProblem;
import com.pelmevel.ycp.uom.UOMHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ysc.business.resourceplanning.YSCResourcePlanningCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class INVCapacity 
{
	/**
	 * The log category is registered under INVResPoolDateCapacity, so this class's messages appear
	 * under that category.
	 */
	private static YFCLogCategory cat = YFCLogCategory.instance(INVResPoolDateCapacity.class);


	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Variables for holding the capacity/consumption ///////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	private double dStdCapacity				 			= 0.00;
	/**
	 * The capacity and consumption quantities below are kept in sCapacityUOM; each setter converts
	 * into it and each getter converts out of it.
	 */
	private double dCapacity 							= 0.00;
	private double dStdSupplCapacity 					= 0.00;
	private double dSupplCapacity 						= 0.00;
	private double dAllocatedConsumption 				= 0.00;
	/**
	 * Read only by appendXML, where it lowers the reported AllocatedConsumption once it exceeds
	 * capacity.
	 */
	private double dAllocatedNonoverriddenConsumption 	= 0.00;
	/**
	 * Subtracted in every branch of both availability calculations.
	 */
	private double dConsumptionFromChildren 			= 0.00;
	/**
	 * Used in place of dCapacity and dAllocatedConsumption when the date capacity has a service
	 * resource.
	 */
	private double dResourceAvailableCapacity 			= 0.00;
	/**
	 * Kept non-negative by its setter and added to availability only when slot spanning is allowed
	 * and the base availability is positive.
	 */
	private double dAdjacentCapacity 					= 0.00;
	/**
	 * Defaults to Double.MAX_VALUE so that the Math.min in getAvailability leaves a non-root
	 * slot's own figure unchanged until a parent availability is set.
	 */
	private double dParentSlotAvailability   			= Double.MAX_VALUE;
	/**
	 * Null until addProblemToSolverVariables runs; getAvailableQty then treats consumption as
	 * zero, while assignQty needs it to be set.
	 */
	private YCPSlvDouble oConsumedQty             		= null;
	private UOMHelper oUomHelper 						= new UOMHelper();
	/**
	 * The constructor replaces this empty default and rejects a void UOM.
	 */
	private String sCapacityUOM 						= "";
	private YFSContext oCtx 							= null;
	private INVResPoolDateCapacity oDateCapacity 		= null;
	/**
	 * Only reported in XML, as Y or N.
	 */
	private boolean bIsCapacityOverridden 				= false;
	private String  overrideReason 						= "";
	
	/**
	 * Stored and written to XML as given, with no UOM conversion.
	 */
	private double dComputedResourceLevelCapacity	= 0;
	
	// Holds capacity lost in gaps between slots that can be reclaimed by
	// slot spanning logic
	private double dGapCapacity = 0;

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Constructor //////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	public INVCapacity(YFSContext oCtx, INVResPoolDateCapacity oDateCapacity, String sCapacityUOM)
	{
		this.sCapacityUOM = sCapacityUOM;
		this.oCtx = oCtx;
		this.oDateCapacity = oDateCapacity;

		// Both values are required because every conversion uses sCapacityUOM and every
		// availability calculation dereferences oDateCapacity; the fields are assigned before this
		// check, but the exception stops construction.
		if (YFCObject.isVoid(sCapacityUOM) || YFCObject.isVoid(oDateCapacity))
		{
			YFCException yex = new YFCException("Capacity UOM cannot be void - Internal error");
			yex.printStackTrace();
			throw yex;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Relation Methods /////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	private INVResPoolDateCapacity getSlotDateCapacity()
	{
		return oDateCapacity;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Capacity getters/setters /////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	private double getConvertedQty(double dQty, String sCapUom)
	{
		// Converts from the capacity UOM into sCapUom; a void target, a target equal to the
		// capacity UOM, or a zero quantity is returned unchanged without calling UOMHelper.
		if (YFCObject.isVoid(sCapUom) || YFCObject.equals(sCapUom, sCapacityUOM) || YFCDoubleUtils.equals(dQty, 0.0))
			return dQty;
		else
			return oUomHelper.convertUOM(sCapacityUOM, sCapUom, dQty, oCtx);
	}

	/**
	 * Same shortcuts as getConvertedQty with source and target swapped, so a void sCapUom means
	 * the quantity is taken to be in the capacity UOM already.
	 */
	private double getQtyInCapacityUom(double dQty, String sCapUom)
	{
		// Converts a quantity given in sCapUom into the capacity UOM.
		if (YFCObject.isVoid(sCapUom) || YFCObject.equals(sCapUom, sCapacityUOM) || YFCDoubleUtils.equals(dQty, 0.0))
			return dQty;
		else
			return oUomHelper.convertUOM(sCapUom, sCapacityUOM, dQty, oCtx);
	}

	/**
	 * Like the other paired setters and getters, this stores the converted value so that every
	 * internal figure shares one UOM and can be added or subtracted directly.
	 */
	public void setStdCapacity(double dInCap, String sCapUom)
	{
		// The verbose check avoids building the message string when verbose logging is off.
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setStdCapacity Method. Passed Qty||UOM are: " +dInCap+ "||" +sCapUom);

		dStdCapacity = getQtyInCapacityUom(dInCap, sCapUom);
	}

	public double getStdCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getStdCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dStdCapacity, sCapUom);
	}

	public void setSupplCapacity(double dInSupplCap, String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setSupplCapacity Method. Passed Qty||UOM are: " +dInSupplCap+ "||" +sCapUom);

		dSupplCapacity = getQtyInCapacityUom(dInSupplCap, sCapUom);
	}

	public double getSupplCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getSupplCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dSupplCapacity, sCapUom);
	}

	public void setCapacity(double dInCap, String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setCapacity Method. Passed Qty||UOM are: " +dInCap+ "||" +sCapUom);

		dCapacity = getQtyInCapacityUom(dInCap, sCapUom);
	}

	public double getCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dCapacity, sCapUom);
	}

	public void setAllocatedConsumption(double dInConsumption, String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setAllocatedConsumption Method. Passed Qty||UOM are: " +dInConsumption+ "||" +sCapUom);

		dAllocatedConsumption = getQtyInCapacityUom(dInConsumption, sCapUom);
	}

	public double getAllocatedConsumption(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getAllocatedConsumption Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dAllocatedConsumption, sCapUom);
	}

	public void setConsumptionFromChildren(double dCon, String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setConsumptionFromChildren Method. Passed Qty||UOM are: " +dCon+ "||" +sCapUom);

		dConsumptionFromChildren = getQtyInCapacityUom(dCon, sCapUom);
	}

	public double getConsumptionFromChildren(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getConsumptionFromChildren Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dConsumptionFromChildren, sCapUom);
	}

	public void setResourceAvailableCapacity(double dCapacity, String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setResourceAvailableCapacity Method. Passed Qty||UOM are: " +dCapacity+ "||" +sCapUom);

		dResourceAvailableCapacity = getQtyInCapacityUom(dCapacity, sCapUom);
	}

	public double getResourceAvailableCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getResourceAvailableCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dResourceAvailableCapacity, sCapUom);
	}

	public void setAdjacentCapacity(double dCapacity, String sCapUom)
	{
		// A negative converted value is clamped to zero, so for example -5 is stored as 0 and
		// adjacent capacity can only raise availability.
		dAdjacentCapacity= Math.max(0.00, getQtyInCapacityUom(dCapacity, sCapUom));

	}

	public double getAdjacentCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getAdjacentCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dAdjacentCapacity, sCapUom);
	}

	public void setStdSupplCapacity(double stdSupplCapacity,String sCapUom) {
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setStdSupplCapacity Method. Passed Qty||UOM are: " +stdSupplCapacity+ "||" +sCapUom);

		dStdSupplCapacity = getQtyInCapacityUom(stdSupplCapacity,sCapUom);
	}

	public double getStdSupplCapacity(String sCapUom)
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getStdSupplCapacity Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dStdSupplCapacity, sCapUom);
	}

	public void setParentSlotAvailability(double dAvail, String sCapUom) 
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside setParentSlotAvailability Method. Passed Qty||UOM are: " +dAvail+ "||" +sCapUom);

		// Not clamped, so a negative parent availability passes through Math.min and makes this
		// slot's availability negative too.
		dParentSlotAvailability = getQtyInCapacityUom(dAvail,sCapUom);		
	}

	public double getParentSlotAvailability(String sCapUom) 
	{
		if(YFCLogUtil.isVerboseEnabled())
			cat.verbose("#####Inside getParentSlotAvailability Method. Passed UOM is: " +sCapUom);

		return getConvertedQty(dParentSlotAvailability,sCapUom);		
	}

	/**
	 * Uses the stored parent availability rather than asking the parent, and ignores solver
	 * consumption; appendXML uses this figure for the Availability attribute.
	 */
	public double getAvailability(String sCapUom)
	{  
		double dQtyToBeReturned = 0.00;

		// Determine root slot for the DateCapacity.
		boolean isRoot = true;

		// With no service slot the date capacity is treated as a root, so no parent cap applies.
		if(getSlotDateCapacity().getServiceSlot() != null)
			isRoot = getSlotDateCapacity().getServiceSlot().isRoot();

		// Example for the supplemental branch as a root: capacity 10, supplemental 2, allocated 5
		// and children 3 give 12 - 8 = 4; as a non-root with parent availability 3 the result is
		// min(3, 4) = 3.
		if(getSlotDateCapacity().getServiceResource() != null)
		{
			if(isRoot)
			{
				// Just take a diff if you are a root slot.
				dQtyToBeReturned = dResourceAvailableCapacity - dConsumptionFromChildren;
			}
			else
			{
				// Take a min.
				dQtyToBeReturned = Math.min(dParentSlotAvailability, (dResourceAvailableCapacity - dConsumptionFromChildren));
			}
		}
		else if(getSlotDateCapacity().isConsiderSupplementalCapacity())
		{
			if(isRoot)
			{
				dQtyToBeReturned = (dCapacity + dSupplCapacity) - (dAllocatedConsumption + dConsumptionFromChildren);
			}
			else
			{
				dQtyToBeReturned = Math.min(dParentSlotAvailability, (dCapacity + dSupplCapacity - (dAllocatedConsumption + dConsumptionFromChildren)));
			}
		}
		else
		{
			if(isRoot)
			{
				dQtyToBeReturned = (dCapacity - (dAllocatedConsumption + dConsumptionFromChildren));
			}
			else
			{			
				dQtyToBeReturned = Math.min(dParentSlotAvailability,(dCapacity - (dAllocatedConsumption + dConsumptionFromChildren)));
			}
		}

		// Only a positive base gets the spanning extras added; for example 4 + adjacent 1 + gap
		// 0.5 gives 5.5, while a base of 0 or below stays as it is.
		if (oDateCapacity.getResourcePool().isSlotSpanningAllowed() && YFCDoubleUtils.greaterThan(dQtyToBeReturned, 0.0))
		{
			dQtyToBeReturned =dQtyToBeReturned + dAdjacentCapacity + dGapCapacity;
		}
		// The result is computed in the capacity UOM and converted only at the end.
		return getConvertedQty(dQtyToBeReturned, sCapUom);		
	}

	/**
	 * Differs from getAvailability in three ways: rootness comes from having a parent date
	 * capacity, the parent cap is computed by calling the parent recursively up to the root, and
	 * the solver's consumed quantity is also subtracted.
	 */
	public double getAvailableQty(String sCapUom)
	{
		double dQtyToBeReturned = 0.00;
		double dConsumedQty = 0.00;

		// A missing solver variable counts as zero consumption, so this can be called before
		// solver setup.
		if(oConsumedQty == null)
			dConsumedQty = 0.00;
		else 
			dConsumedQty = oConsumedQty.getValue();

		//				Determine root slot for the DateCapacity.
		boolean isRoot = true;
		// The parent is queried in the UOM that getResPoolUOMForUOM returns for sCapUom, not in
		// this object's capacity UOM.
		String sResourcePoolCapacityUOM = getSlotDateCapacity().getResourcePool().getResPoolUOMForUOM(sCapUom);

		if(getSlotDateCapacity().getParent() != null)
			isRoot = false;

		if(getSlotDateCapacity().getServiceResource() != null)
		{
			if(isRoot)
				dQtyToBeReturned = (dResourceAvailableCapacity - dConsumedQty - dConsumptionFromChildren); // Diff
			else
				dQtyToBeReturned = Math.min(getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), (dResourceAvailableCapacity - dConsumedQty - dConsumptionFromChildren));// Min
		}
		else if(getSlotDateCapacity().isConsiderSupplementalCapacity())
		{
			if(isRoot)
				dQtyToBeReturned = ((dCapacity + dSupplCapacity) - (dAllocatedConsumption + dConsumedQty + dConsumptionFromChildren));
			else
				dQtyToBeReturned = Math.min(getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), ((dCapacity + dSupplCapacity) - (dConsumedQty + dAllocatedConsumption + dConsumptionFromChildren)));
		}
		else
		{
			if(isRoot)
				dQtyToBeReturned = (dCapacity - dAllocatedConsumption - dConsumedQty - dConsumptionFromChildren);
			else
				dQtyToBeReturned = Math.min(getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), (dCapacity - (dConsumedQty + dAllocatedConsumption + dConsumptionFromChildren)));
		}

		if (oDateCapacity.getResourcePool().isSlotSpanningAllowed() && YFCDoubleUtils.greaterThan(dQtyToBeReturned, 0.0))
		{
			dQtyToBeReturned =dQtyToBeReturned + dAdjacentCapacity + dGapCapacity;
		}

		return getConvertedQty(dQtyToBeReturned, sCapUom);
	}

	/**
	 * Replaces, rather than adds to, the solver variable's value; addProblemToSolverVariables must
	 * have run first or oConsumedQty is null.
	 */
	public void assignQty(double dQtyAssigned, String sCapUom)
	{
		oConsumedQty.setValue(getQtyInCapacityUom(dQtyAssigned, sCapUom));
	}

	public void	setIsCapacityOverridden(boolean bInBool)
	{
		bIsCapacityOverridden = bInBool;
	}

	public boolean isCapacityOverridden()
	{
		return bIsCapacityOverridden;
	}

	public void setOverrideReason(String sReason){
		overrideReason = sReason;
	}
	public String getOverrideReason(){
		return overrideReason;
	}

	public void setComputedResourceLevelCapacity(double dComputedQty){
		dComputedResourceLevelCapacity = dComputedQty;
	}

	public double getComputedResourceLevelCapacity(){
		return dComputedResourceLevelCapacity;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// XML creation ////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////

	public YFCElement getXML(YFCDocument doc, YFCElement template)
	{
		// Defaults the element name to Date.
		return getXML(doc, template, "Date");
	}

	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName)
	{
		YFCElement retVal = doc.createElement(elementName);
		appendXML(retVal, template);
		return retVal;
	}

	/**
	 * These are the attributes that massageDateCapacityXMLForWorkDayConversion may rewrite in work
	 * days; other attributes stay in the capacity UOM.
	 */
	private List getDateCapacityAttrXMLNames()
	{
		List oAttrXMLNameList = new ArrayList();

		// Capacity attributes that get converted to work days for time based UOMs
		oAttrXMLNameList.add("StandardSupplementalCapacity");
		oAttrXMLNameList.add("StandardCapacity");
		oAttrXMLNameList.add("SupplementalCapacity");
		oAttrXMLNameList.add("Capacity");
		oAttrXMLNameList.add("AllocatedConsumption");
		oAttrXMLNameList.add("Availability");
		oAttrXMLNameList.add("ComputedCapacityFromResources");

		return oAttrXMLNameList;
	}

	public void appendXML(YFCElement retVal, YFCElement template)
	{
		// A null template emits every attribute; otherwise only attributes present on the template
		// are written.
		if(template == null || template.hasAttribute("IsCapacityOverridden"))
		{
			if(isCapacityOverridden())
				retVal.setAttribute("IsCapacityOverridden", "Y");
			else
				retVal.setAttribute("IsCapacityOverridden", "N");
		}

		if (template == null || template.hasAttribute("ComputedCapacityFromResources")) {
			retVal.setAttribute("ComputedCapacityFromResources",getComputedResourceLevelCapacity());
		}

		if(template == null || template.hasAttribute("OverrideReason")) {
			retVal.setAttribute("OverrideReason", getOverrideReason());
		}

		if(template == null || template.hasAttribute("StandardSupplementalCapacity"))
			retVal.setAttribute("StandardSupplementalCapacity", getStdSupplCapacity(sCapacityUOM));

		if(template == null || template.hasAttribute("StandardCapacity"))
			retVal.setAttribute("StandardCapacity", getStdCapacity(sCapacityUOM));

		if(template == null || template.hasAttribute("SupplementalCapacity"))
			retVal.setAttribute("SupplementalCapacity", getSupplCapacity(sCapacityUOM));

		if(template == null || template.hasAttribute("Capacity"))
			retVal.setAttribute("Capacity", getCapacity(sCapacityUOM));

		//capacity overridden and need to decrease the capacity to ensure that the local consumption gets correctly removed
		if(template == null || template.hasAttribute("AllocatedConsumption"))
		{
			// Example: allocated 6 and children 2 give 8; with non-overridden consumption 12
			// against capacity 10, the reported value is 8 - (12 - 10) = 6.
			double allocCons =  getAllocatedConsumption(sCapacityUOM) + getConsumptionFromChildren(sCapacityUOM);
			if(YFCDoubleUtils.greaterThan(getAllocatedNonoverriddenConsumption(sCapacityUOM),getCapacity(sCapacityUOM)))
			{
				retVal.setAttribute("AllocatedConsumption",allocCons - (getAllocatedNonoverriddenConsumption(sCapacityUOM) - getCapacity(sCapacityUOM)));
			} else {
				retVal.setAttribute("AllocatedConsumption", allocCons);
			}
		}

		if(template == null || template.hasAttribute("Availability"))
			retVal.setAttribute("Availability", getAvailability(sCapacityUOM));

		if(template == null || template.hasAttribute("CapacityUnitOfMeasure"))
			retVal.setAttribute("CapacityUnitOfMeasure", sCapacityUOM);

		// Runs after all attributes are set, because it reads their values back from the element.
		massageDateCapacityXMLForWorkDayConversion(retVal);
	}


	/**
	 * True only when UOMHelper reports the UOM type as TIME; a void UOM returns false without a
	 * lookup.
	 */
	private boolean isTimeBasedCapacityUom(YFSContext oCtx, String sCapacityUOM)
	{
		if (!YFCCommon.isVoid(sCapacityUOM))
		{
			if (YFCCommon.equals(oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUOM), "TIME"))
			{
				return true;
			}
		}
		return false;
	}

	private void massageDateCapacityXMLForWorkDayConversion(YFCElement element)
	{
		YFS_Res_Pool oResPool = getSlotDateCapacity().getResourcePool();
		YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
		// The context comes from the pool's DB context, not from the oCtx field.
		YFSContext oCtx = (YFSContext) oResPool.getDBContext();

		// Both conditions must hold: the pool transacts in work days and the capacity UOM is
		// time-based.
		if (oResPool.transactInWorkDay() && isTimeBasedCapacityUom(oCtx, sCapacityUOM))
		{
			Iterator oIter = this.getDateCapacityAttrXMLNames().iterator();
			String sCapacityXMLName;
			while (oIter.hasNext())
			{
				sCapacityXMLName = (String) oIter.next();

				// Attributes filtered out by the template are skipped rather than added.
				if (!element.hasAttribute(sCapacityXMLName))
					continue;

				if (YFCObject.isVoid(element.getAttribute(sCapacityXMLName)))
					continue;

				// Zero and negative values, such as a negative Availability, are left in the
				// capacity UOM unconverted.
				if (YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.00))
					continue;

				// The converted value overwrites the attribute in place on the same element.
				double dCapacity = oResourceCommon.convertFromUOMToWorkDay(oCtx, oResPool, element.getDoubleAttribute(sCapacityXMLName), sCapacityUOM);

				element.setAttribute(sCapacityXMLName, dCapacity);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	//////////////// Solver Methods ////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////
	public void addProblemToSolverVariables(YCPSlvProblem oProblem)
	{
		// Each call replaces the previous variable, so a quantity assigned earlier is no longer
		// read.
		oConsumedQty	= new YCPSlvDouble(oProblem);
	}

	public YCPSlvProblem getProblemFromSolverVariable()
	{
		// Returns null when no solver variable has been created yet.
		if(oConsumedQty == null)
			return null;

		return oConsumedQty.getProblem();
	}

	public void setAllocatedNonoverriddenConsumption(double dInConsumption, String sCapUom) {
		dAllocatedNonoverriddenConsumption = getQtyInCapacityUom(dInConsumption, sCapUom);
	}

	public double getAllocatedNonoverriddenConsumption(String sCapUom) {
		return getConvertedQty(dAllocatedNonoverriddenConsumption, sCapUom);
	}

	/**
	 * Gap capacity is stored without UOM conversion, and both availability methods add it to a
	 * positive base alongside adjacent capacity when slot spanning is allowed.
	 */
	public double getGapCapacity() {
		return dGapCapacity;
	}

	/**
	 * No clamping applies, unlike setAdjacentCapacity.
	 */
	public void setGapCapacity(double gapCapacity) {
		dGapCapacity = gapCapacity;
	}
}
