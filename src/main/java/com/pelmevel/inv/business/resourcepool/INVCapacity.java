/*
 * Keeps the capacity, supplemental capacity, consumption and availability figures of one resource
 * pool slot date. All figures are stored in a single capacity UOM fixed at construction, and
 * UOMHelper converts them on every UOM-tagged get and set. Availability comes from these figures
 * and from the owning INVResPoolDateCapacity: whether it has a service resource, whether
 * supplemental capacity counts, whether it is a root, and whether the resource pool allows slot
 * spanning. getAvailableQty also subtracts a solver variable, which exists only after
 * addProblemToSolverVariables has bound this object to a YCPSlvProblem, and it walks up the parent
 * chain. appendXML writes the figures as attributes filtered by a template and, for time-based
 * UOMs in pools that transact in work days, rewrites positive quantities into work days.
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

/**
 * Holds one resource pool slot-date's capacity figures in the capacity UOM given at construction.
 * Every quantity getter and setter takes a UOM and converts the value between it and the capacity UOM.
 */
public class INVCapacity {

    private static YFCLogCategory cat = YFCLogCategory
            .instance(INVResPoolDateCapacity.class);

    /**
     * Standard capacity in the capacity UOM; it is only reported in XML and is never used in the
     * availability math.
     */
    private double dStdCapacity = 0;

    /**
     * Capacity in the capacity UOM; it is the base of availability whenever the slot date has no
     * service resource.
     */
    private double dCapacity = 0;

    private double dStdSupplCapacity = 0;

    /**
     * Supplemental capacity in the capacity UOM; it is added to dCapacity only when the slot date
     * considers supplemental capacity.
     */
    private double dSupplCapacity = 0;

    private double dAllocatedConsumption = 0;

    /**
     * Read only by appendXML, to trim the reported AllocatedConsumption when this value exceeds
     * dCapacity.
     */
    private double dAllocatedNonoverriddenConsumption = 0;

    /**
     * Consumption rolled up from child slots; it is subtracted in every availability branch.
     */
    private double dConsumptionFromChildren = 0;

    /**
     * Replaces dCapacity as the base of availability when the slot date has a service resource,
     * and allocated consumption is then not subtracted.
     */
    private double dResourceAvailableCapacity = 0;

    private double dAdjacentCapacity = 0; // added to availability only when
                                          // slot spanning is allowed

    private double dParentSlotAvailability = Double.MAX_VALUE;

    /**
     * Solver variable for the quantity the solver assigns. It is null until
     * addProblemToSolverVariables is called, and getAvailableQty reads it as zero while null.
     */
    private YCPSlvDouble oConsumedQty = null;

    private UOMHelper oUomHelper = new UOMHelper();

    /**
     * Unit that every stored quantity is held in; the constructor requires it to be non-void.
     */
    private String sCapacityUOM = "";

    private YFSContext oCtx = null;

    private INVResPoolDateCapacity oDateCapacity = null;

    private boolean bIsCapacityOverridden = false;

    private String overrideReason = "";

    private double dComputedResourceLevelCapacity = 0;

    /**
     * Stored as given, with no UOM conversion, so callers must pass it in the capacity UOM. It is
     * added together with the adjacent capacity when slot spanning applies.
     */
    private double dGapCapacity = 0;

    /**
     * When true, both availability methods return preCalculatedCapacityAvailability with only UOM
     * conversion applied, and AllocatedConsumption is left out of the XML.
     */
    private boolean bUsePreCalculatedCapacity = false;

    /**
     * Treated as a capacity-UOM value, since it is converted from that UOM on return; spanning
     * capacity is never added to it.
     */
    private double preCalculatedCapacityAvailability = 0;

    public INVCapacity(YFSContext oCtx, INVResPoolDateCapacity oDateCapacity,
            String sCapacityUOM) {
        this.sCapacityUOM = sCapacityUOM;
        this.oCtx = oCtx;
        this.oDateCapacity = oDateCapacity;

        // The fields are assigned before this check. The exception is printed and then thrown when
        // either the UOM or the slot date capacity is void.
        if (YFCObject.isVoid(sCapacityUOM) || YFCObject.isVoid(oDateCapacity)) {
            YFCException yex = new YFCException(
                    "Capacity UOM cannot be void - Internal error");
            yex.printStackTrace();
            throw yex;
        }
    }

    private INVResPoolDateCapacity getSlotDateCapacity() {
        return this.oDateCapacity;
    }

    /**
     * Converts a stored quantity from the capacity UOM into sCapUom. A void target, the capacity
     * UOM itself or a zero quantity returns the value unchanged without calling UOMHelper, so a
     * stored 0 comes back as 0 in any UOM.
     */
    private double getConvertedQty(double dQty, String sCapUom) {

        if (YFCObject.isVoid(sCapUom) || YFCObject.equals(sCapUom, this.sCapacityUOM)
                || YFCDoubleUtils.equals(dQty, 0) ) {
            return dQty;
        }
        return this.oUomHelper.convertUOM(this.sCapacityUOM, sCapUom, dQty,
                this.oCtx);
    }

    /**
     * Reverse of getConvertedQty: converts an incoming quantity from sCapUom into the capacity
     * UOM, with the same pass-through cases. A setter given a void UOM therefore stores the value
     * as if it were already in the capacity UOM.
     */
    private double getQtyInCapacityUOM(double dQty, String sCapUom) {
        if (YFCObject.isVoid(sCapUom) || YFCObject.equals(sCapUom, this.sCapacityUOM)
                || YFCDoubleUtils.equals(dQty, 0) ) {
            return dQty;
        }
        return this.oUomHelper.convertUOM(sCapUom, this.sCapacityUOM, dQty,
                this.oCtx);
    }

    public void setStdCapacity(double dInCap, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setStdCapacity Method. Passed Qty||UOM are: "
                            + dInCap + "||" + sCapUom);
        }
        this.dStdCapacity = getQtyInCapacityUOM(dInCap, sCapUom);
    }

    public double getStdCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getStdCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dStdCapacity, sCapUom);
    }

    public void setSupplCapacity(double dInSupplCap, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setSupplCapacity Method. Passed Qty||UOM are: "
                            + dInSupplCap + "||" + sCapUom);
        }
        this.dSupplCapacity = getQtyInCapacityUOM(dInSupplCap, sCapUom);
    }

    public double getSupplCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getSupplCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dSupplCapacity, sCapUom);
    }

    public void setCapacity(double dInCap, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setCapacity Method. Passed Qty||UOM are: "
                            + dInCap + "||" + sCapUom);
        }
        this.dCapacity = getQtyInCapacityUOM(dInCap, sCapUom);
    }

    public double getCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dCapacity, sCapUom);
    }

    public void setAllocatedConsumption(double dInConsumption, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setAllocatedConsumption Method. Passed Qty||UOM are: "
                            + dInConsumption + "||" + sCapUom);
        }
        this.dAllocatedConsumption = getQtyInCapacityUOM(dInConsumption, sCapUom);
    }

    public double getAllocatedConsumption(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getAllocatedConsumption Method. Passed UOM is: "
                            + sCapUom);
        }
        return getConvertedQty(this.dAllocatedConsumption, sCapUom);
    }

    public void setConsumptionFromChildren(double dCon, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setConsumptionFromChildren Method. Passed Qty||UOM are: "
                            + dCon + "||" + sCapUom);
        }
        this.dConsumptionFromChildren = getQtyInCapacityUOM(dCon, sCapUom);
    }

    public double getConsumptionFromChildren(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getConsumptionFromChildren Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dConsumptionFromChildren, sCapUom);
    }

    public void setResourceAvailableCapacity(double dCapacity, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setResourceAvailableCapacity Method. Passed Qty||UOM are: "
                            + dCapacity + "||" + sCapUom);
        }
        this.dResourceAvailableCapacity = getQtyInCapacityUOM(dCapacity, sCapUom);
    }

    public double getResourceAvailableCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getResourceAvailableCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dResourceAvailableCapacity, sCapUom);
    }

    public void setAdjacentCapacity(double dCapacity, String sCapUom) {
        // Negative adjacent capacity is clamped to zero after conversion, so spanning can only
        // raise availability. Unlike the other setters, this one does no verbose logging.
        this.dAdjacentCapacity = Math.max(0, getQtyInCapacityUOM(dCapacity, sCapUom));
    }

    public double getAdjacentCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getAdjacentCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dAdjacentCapacity, sCapUom);
    }

    public void setStdSupplCapacity(double stdSupplCapacity, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setStdSupplCapacity Method. Passed Qty||UOM are: "
                            + stdSupplCapacity + "||" + sCapUom);
        }
        this.dStdSupplCapacity = getQtyInCapacityUOM(stdSupplCapacity, sCapUom);
    }

    public double getStdSupplCapacity(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getStdSupplCapacity Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dStdSupplCapacity, sCapUom);
    }

    public void setParentSlotAvailability(double dAvail, String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside setParentSlotAvailability Method. Passed Qty||UOM are: "
                    + dAvail + "||" + sCapUom);
        }
        // Until this is called the field holds Double.MAX_VALUE, so the Math.min in
        // getAvailability falls through to the slot's own figure for non-root slots.
        this.dParentSlotAvailability = getQtyInCapacityUOM(dAvail, sCapUom);
    }

    public double getParentSlotAvailability(String sCapUom) {
        if (YFCLogUtil.isVerboseEnabled()) {
            cat.verbose("#####Inside getParentSlotAvailability Method. Passed UOM is: "
                    + sCapUom);
        }
        return getConvertedQty(this.dParentSlotAvailability, sCapUom);
    }

    /**
     * Computes availability without the solver's assigned quantity. A non-root slot is limited by
     * the parent availability stored through setParentSlotAvailability rather than by asking the
     * parent.
     */
    public double getAvailability(String sCapUom) {
        double dQtyToBeReturned = 0;

        if (isPreCalculatedCapacityUsed()) {
            dQtyToBeReturned = this.preCalculatedCapacityAvailability;
        } else {
            // A slot date with no service slot is treated as a root, so no parent limit applies.
            boolean isRoot = true;
            if (this.getSlotDateCapacity().getServiceSlot() != null) {
                isRoot = this.getSlotDateCapacity().getServiceSlot().isRoot();
            }

            if ((this.getSlotDateCapacity().getServiceResource()) != null) {
                // a non-root slot is further limited by its parent slot's availability
                if (isRoot) {
                    dQtyToBeReturned = (this.dResourceAvailableCapacity - this.dConsumptionFromChildren);

                } else {
                    dQtyToBeReturned = Math.min(this.dParentSlotAvailability,
                            this.dResourceAvailableCapacity - this.dConsumptionFromChildren);
                }
            } else if (this.getSlotDateCapacity().isConsiderSupplementalCapacity()) {
                // Example: capacity 100, supplemental 20, allocated 50 and children 10 give a root
                // 120 - 60 = 60. A non-root whose parent availability is 40 gets min(40, 60) = 40.
                if (isRoot) {
                    dQtyToBeReturned = (this.dCapacity + this.dSupplCapacity)
                            - (this.dAllocatedConsumption + this.dConsumptionFromChildren);
                } else {
                    dQtyToBeReturned = Math.min(this.dParentSlotAvailability,
                            (this.dCapacity + this.dSupplCapacity) - (this.dAllocatedConsumption + this.dConsumptionFromChildren));
                }
            } else {
                if (isRoot) {
                    dQtyToBeReturned = (this.dCapacity - (this.dAllocatedConsumption + this.dConsumptionFromChildren));
                } else {
                    dQtyToBeReturned = Math.min(this.dParentSlotAvailability,
                            this.dCapacity - (this.dAllocatedConsumption + this.dConsumptionFromChildren));
                }
            }

            // Adjacent and gap capacity are added only when the base figure is strictly positive,
            // so spanning does not revive a fully consumed or overdrawn slot. Continuing the
            // example, adjacent 5 and gap 3 turn 40 into 48.
            if (this.oDateCapacity.getResourcePool().isSlotSpanningAllowed()
                    && YFCDoubleUtils.greaterThan(dQtyToBeReturned, 0)) {
                dQtyToBeReturned += this.dAdjacentCapacity + this.dGapCapacity;
            }
        }

        // The result is computed in the capacity UOM and converted once here, including the
        // pre-calculated value.
        return getConvertedQty(dQtyToBeReturned , sCapUom);
    }

    /**
     * Determine whether this object uses a pre calculated capacity
     * availability instead of computing it.
     *
     * @return true if the pre calculated availability is used
     */
    public boolean isPreCalculatedCapacityUsed() {
        return this.bUsePreCalculatedCapacity;
    }

    /**
     * Switches both availability methods between the stored pre-calculated value and the computed
     * one.
     */
    public void setPreCalculatedCapacityUsed(
            boolean bUsePreCalculatedCapacity) {
        this.bUsePreCalculatedCapacity = bUsePreCalculatedCapacity;
    }

    /**
     * Like getAvailability, but it also subtracts the solver's consumed quantity. It limits a
     * non-root by asking the parent slot date for its own available quantity, which recurses up to
     * the root.
     */
    public double getAvailableQty(String sCapUom) {
        double dQtyToBeReturned = 0;

        if (isPreCalculatedCapacityUsed()) {
            dQtyToBeReturned = this.preCalculatedCapacityAvailability;
        } else {
            double dConsumedQty = (this.oConsumedQty == null) ? 0
                    : this.oConsumedQty.getValue();
            boolean isRoot = true;

            // Maps the requested UOM to the resource pool's matching UOM; the parent's available
            // quantity is requested in that UOM.
            String sResourcePoolCapacityUOM = this.getSlotDateCapacity().getResourcePool().getResPoolUOMForUOM(sCapUom);

            // Root status here comes from having a parent slot date, not from the service slot as
            // in getAvailability.
            if (this.getSlotDateCapacity().getParent() != null) {
                isRoot = false;
            }

            if (this.getSlotDateCapacity().getServiceResource() != null) {
                // a non-root slot is further limited by its parent's available quantity
                if (isRoot) {
                    dQtyToBeReturned = (this.dResourceAvailableCapacity - dConsumedQty - this.dConsumptionFromChildren);
                } else {
                    dQtyToBeReturned = Math.min(this.getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), (this.dResourceAvailableCapacity - dConsumedQty - this.dConsumptionFromChildren));
                }
            }
            else if (this.getSlotDateCapacity().isConsiderSupplementalCapacity()) {
                if (isRoot) {
                    dQtyToBeReturned = (this.dCapacity + this.dSupplCapacity) - (this.dAllocatedConsumption + dConsumedQty + this.dConsumptionFromChildren);
                } else {
                    dQtyToBeReturned = Math.min(this.getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), (this.dCapacity + this.dSupplCapacity) - (dConsumedQty + this.dAllocatedConsumption + this.dConsumptionFromChildren));
                }
            } else {
                if (isRoot) {
                    // Example: capacity 100, allocated 30, solver quantity 25 and children 5 give
                    // a root 100 - 30 - 25 - 5 = 40.
                    dQtyToBeReturned = (this.dCapacity - this.dAllocatedConsumption - dConsumedQty - this.dConsumptionFromChildren);
                } else {
                    dQtyToBeReturned = Math.min(this.getSlotDateCapacity().getParent().getAvailableQty(sResourcePoolCapacityUOM), (this.dCapacity - (dConsumedQty + this.dAllocatedConsumption + this.dConsumptionFromChildren)));
                }
            }

            if (this.oDateCapacity.getResourcePool().isSlotSpanningAllowed()
                    && YFCDoubleUtils.greaterThan(dQtyToBeReturned, 0)) {
                dQtyToBeReturned += this.dAdjacentCapacity + this.dGapCapacity;
            }
        }

        return getConvertedQty(dQtyToBeReturned, sCapUom);
    }

    public void setPreCalculatedCapacityAvailability(
            double preCalculatedCapacityAvailability) {
        this.preCalculatedCapacityAvailability = preCalculatedCapacityAvailability;
    }

    /**
     * Writes the solver variable in the capacity UOM. addProblemToSolverVariables must have been
     * called first, because oConsumedQty is null until then.
     */
    public void assignQty(double dQtyAssigned, String sCapUom) {
        this.oConsumedQty.setValue(getQtyInCapacityUOM(dQtyAssigned, sCapUom));
    }

    public void setIsCapacityOverridden(boolean bInBool) {
        this.bIsCapacityOverridden = bInBool;
    }

    public boolean isCapacityOverridden() {
        return this.bIsCapacityOverridden;
    }

    public void setOverrideReason(String sReason) {
        this.overrideReason = sReason;
    }

    public String getOverrideReason() {
        return this.overrideReason;
    }

    /**
     * Stored and returned without UOM conversion; appendXML writes it as is.
     */
    public void setComputedResourceLevelCapacity(double dComputedQty) {
        this.dComputedResourceLevelCapacity = dComputedQty;
    }

    public double getComputedResourceLevelCapacity() {
        return this.dComputedResourceLevelCapacity;
    }

    public YFCElement getXML(YFCDocument doc, YFCElement template) {
        return getXML(doc, template, "Date");
    }

    /**
     * Creates a new element with the given name and fills it through appendXML; the two-argument
     * overload uses the name Date.
     */
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        YFCElement retVal = doc.createElement(elementName);
        appendXML(retVal, template);
        return retVal;
    }

    /**
     * Lists the quantity attributes that massageDateCapacityXMLForWorkDayConversion may convert.
     * AllocatedConsumption is left out under the same condition that keeps appendXML from writing
     * it. The flag, reason and UOM attributes are not listed and are never converted.
     */
    private  List getDateCapacityAttrXMLNames(){
        List oAttrXMLNameList = new ArrayList();
        oAttrXMLNameList.add("StandardSupplementalCapacity");
        oAttrXMLNameList.add("StandardCapacity");
        oAttrXMLNameList.add("SupplementalCapacity");
        oAttrXMLNameList.add("Capacity");

        if(!isPreCalculatedCapacityUsed()){
            oAttrXMLNameList.add("AllocatedConsumption");
        }

        oAttrXMLNameList.add("Availability");
        oAttrXMLNameList.add("ComputedCapacityFromResources");

        return oAttrXMLNameList;
    }

    /**
     * Each attribute is written when there is no template or the template carries that attribute
     * name. All quantities are emitted in the capacity UOM and may be converted to work days at
     * the end.
     */
    public void appendXML(YFCElement retVal, YFCElement template) {

        if (template == null || template.hasAttribute("IsCapacityOverridden")) {
            if (isCapacityOverridden()) {
                retVal.setAttribute("IsCapacityOverridden", "Y");
            } else {
                retVal.setAttribute("IsCapacityOverridden", "N");
            }
        }

        if (template == null || template.hasAttribute("ComputedCapacityFromResources")) {
            retVal.setAttribute("ComputedCapacityFromResources", getComputedResourceLevelCapacity());
        }

        if (template == null || template.hasAttribute("OverrideReason")) {
            retVal.setAttribute("OverrideReason", getOverrideReason());
        }
        if (template == null || template.hasAttribute("StandardSupplementalCapacity")) {
            retVal.setAttribute("StandardSupplementalCapacity", getStdSupplCapacity(this.sCapacityUOM));
        }
        if (template == null || template.hasAttribute("StandardCapacity")) {
            retVal.setAttribute("StandardCapacity", getStdCapacity(this.sCapacityUOM));
        }
        if (template == null || template.hasAttribute("SupplementalCapacity")) {
            retVal.setAttribute("SupplementalCapacity", getSupplCapacity(this.sCapacityUOM));
        }
        if (template == null || template.hasAttribute("Capacity")) {
            retVal.setAttribute("Capacity", getCapacity(this.sCapacityUOM));
        }
        if ((template == null || template.hasAttribute("AllocatedConsumption")) && !isPreCalculatedCapacityUsed()) {
            // Reported consumption is allocated plus child consumption, reduced by however much
            // the non-overridden consumption exceeds capacity. Example: allocated 80, children 10,
            // non-overridden 120 and capacity 100 give 90 - (120 - 100) = 70; with non-overridden
            // 90 the value would stay 90.
            double allocCons = getAllocatedConsumption(this.sCapacityUOM) + getConsumptionFromChildren(this.sCapacityUOM);
            if (YFCDoubleUtils.greaterThan(getAllocatedNonoverriddenConsumption(this.sCapacityUOM), getCapacity(this.sCapacityUOM))) {
                retVal.setAttribute("AllocatedConsumption", allocCons - (getAllocatedNonoverriddenConsumption(this.sCapacityUOM) - getCapacity(this.sCapacityUOM)));
            } else {
                retVal.setAttribute("AllocatedConsumption", allocCons);
            }
        }
        if (template == null || template.hasAttribute("Availability")) {
            retVal.setAttribute("Availability", getAvailability(this.sCapacityUOM));
        }
        if (template == null || template.hasAttribute("CapacityUnitOfMeasure")) {
            retVal.setAttribute("CapacityUnitOfMeasure", this.sCapacityUOM);
        }

        // Must run after all attributes are set, because it rewrites the ones already on the
        // element.
        massageDateCapacityXMLForWorkDayConversion(retVal);
    }

    /**
     * True only when the UOM is non-void and UOMHelper reports its type as TIME; the parameters
     * shadow the fields of the same names.
     */
    private boolean isTimeBasedCapacityUom(YFSContext oCtx,String sCapacityUOM){
        if(YFCCommon.isVoid(sCapacityUOM) || !YFCCommon.equals(oUomHelper.getUOMTypeForUOM(oCtx, sCapacityUOM), "TIME")){
            return false;
        }

        return true ;
    }

    /**
     * Rewrites capacity attributes into work days in place, only when the pool transacts in work
     * days and the capacity UOM is time based.
     */
    private void massageDateCapacityXMLForWorkDayConversion(YFCElement element){
        YFS_Res_Pool oResPool =  this.getSlotDateCapacity().getResourcePool() ;

        YSCResourcePlanningCommon oResourceCommon = new YSCResourcePlanningCommon();
        // The context comes from the resource pool's DB context, not from the one given to the
        // constructor.
        YFSContext oCtx = (YFSContext)oResPool.getDBContext();
        if(oResPool.transactInWorkDay()){
            if(isTimeBasedCapacityUom(oCtx , this.sCapacityUOM)){
                Iterator oIter = getDateCapacityAttrXMLNames().iterator();
                while(oIter.hasNext()){
                    String sCapacityXMLName = (String)oIter.next();
                    if(element.hasAttribute(sCapacityXMLName) && !(YFCObject.isVoid(element.getAttribute(sCapacityXMLName)))){
                        // Empty, zero and negative values are left as they are; only strictly
                        // positive quantities go through convertFromUOMToWorkDay.
                        if(!YFCDoubleUtils.lessThanEqualTo(element.getDoubleAttribute(sCapacityXMLName), 0.0)){
                            double dCapacity = oResourceCommon.convertFromUOMToWorkDay(oCtx, oResPool, element.getDoubleAttribute(sCapacityXMLName), this.sCapacityUOM);
                            element.setAttribute(sCapacityXMLName, dCapacity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call replaces the solver variable with a fresh one bound to oProblem, so any quantity
     * assigned earlier is dropped.
     */
    public void addProblemToSolverVariables(YCPSlvProblem oProblem) {
        this.oConsumedQty = new YCPSlvDouble(oProblem);
    }

    /**
     * Returns null until a problem has been bound.
     */
    public YCPSlvProblem getProblemFromSolverVariable() {
        if (this.oConsumedQty == null) {
            return null;
        }
        return this.oConsumedQty.getProblem();
    }

    /**
     * Stored in the capacity UOM; appendXML uses it to cap the reported AllocatedConsumption.
     */
    public void setAllocatedNonoverriddenConsumption(double dInConsumption, String sCapUom) {
        this.dAllocatedNonoverriddenConsumption = getQtyInCapacityUOM(dInConsumption, sCapUom);
    }

    public double getAllocatedNonoverriddenConsumption(String sCapUom) {
        return getConvertedQty(this.dAllocatedNonoverriddenConsumption, sCapUom);
    }

    public double getGapCapacity() {
        return this.dGapCapacity;
    }

    public void setGapCapacity(double gapCapacity) {
        this.dGapCapacity = gapCapacity;
    }

    @Override
    public String toString() {
        // Output starts with the capacity UOM, followed by capacity and availability in that UOM.
        // The availability call reads the slot date capacity and its resource pool.
        StringBuilder sb = new StringBuilder(sCapacityUOM);
        sb.append("[Capacity=")
          .append(getCapacity(this.sCapacityUOM))
          .append(",Availability=")
          .append(getAvailability(this.sCapacityUOM))
          .append(']');
        return sb.toString();
    }
}
