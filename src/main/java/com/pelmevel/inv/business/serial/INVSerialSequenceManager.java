package com.pelmevel.inv.business.serial;

import com.pelmevel.shared.dbclasses.YFS_Global_Serial_NumDBHome;
import com.pelmevel.shared.dbclasses.YFS_Inventory_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Ship_NodeDBHome;
import com.pelmevel.shared.dbi.YFS_Global_Serial_Num;
import com.pelmevel.shared.dbi.YFS_Inventory_Item;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.inv.INVSerialSequenceInterface;
import com.pelmevel.shared.inv.struct.YIMBeforeGetSerialNumbersStruct;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.INVGetSerialSequenceUE;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Lists the serial numbers present at a node within a given range, and
 * generates a sequence of consecutive numeric serial numbers for a given
 * range. Results are returned as a SerialList element.
 */
public class INVSerialSequenceManager implements INVSerialSequenceInterface, INVErrorCodes, INVLiterals {

    private YFSContext _oEnv;
    private static YFCLogCategory cat;
    static{
    	cat = YFCLogCategory.instance(INVSerialSequenceManager.class);
    }

    /**
     * This method returns the serial numbers at the node within the given
     * range of serial numbers. If throwError = "N", serial numbers range
     * is not verified for existence
     *
     * @param ctx
     * @param inElem
     * @return
     */
    public YFCDocument getSerialNumbers(YFSContext ctx, YFCElement inElem) {
        YFCElement eSerialElem = inElem
                .getChildElement("SerialElem");
        String sShipNodeKey = inElem.getAttribute("ShipNodeKey");
        String sInventoryItemKey = inElem
                .getAttribute("InventoryItemKey");
        boolean bThrowError = inElem
                .getBooleanAttribute("throwerror");
        String sItemID = inElem.getAttribute("ItemID");
        String sUOM = inElem.getAttribute("UnitOfMeasure");
        String sProductClass = inElem
                .getAttribute("ProductClass");
        String sOrganizationCode = inElem
                .getAttribute("OrganizationCode");

        PLTQueryBuilder bldr = getOrganizationWC( sOrganizationCode );
        cat.debug("Where Caluse for Organization Code is :: "+bldr.getReadableWhereClause());
        YFS_Organization oOrg = YFS_OrganizationDBHome
                .getInstance().selectWithWhere(ctx, bldr);
        // The organization must exist; otherwise INV80_036 is thrown.
        if (oOrg == null) {
            throw new YFCException("INV80_036");
        }
        // Inventory items are keyed by the inventory organization, which can differ from the
        // organization given in the input.
        String sInventoryOrgCode = oOrg.getInventory_Organization_Code();
        // The key is looked up only when the caller did not supply it. If no item matches, the key
        // stays void and the list query is not restricted to any item.
        if (YFCObject.isVoid(sInventoryItemKey)) {
            bldr.clear();
            bldr = getInventoryItemWC( sItemID, sUOM, sProductClass, sInventoryOrgCode );
            YFS_Inventory_Item oInvItem = YFS_Inventory_ItemDBHome
                    .getInstance().selectWithWhere(ctx, bldr);
            if (!YFCObject.isVoid(oInvItem)) {
                sInventoryItemKey = oInvItem.getInventory_Item_Key();
            }
        }
        YFCElement serialElement = getSerialNumbers(ctx, inElem, eSerialElem,
                sShipNodeKey, sInventoryItemKey, bThrowError);
        // Returns the whole SerialList document instead of just the element.
        return serialElement.getOwnerDocument();
    }
    /**
     * This method will return a query for the corresponding arguments
     *
     * @param sItemID    The Item ID
     * @param sUOM       The UOM
     * @param sProductClass  The Product Class
     * @param sInvOrgCode    The Inventory Organization Code.
     * @return          Returns the object of type PLTQueryBuilder
     */
    PLTQueryBuilder getInventoryItemWC( String sItemID, String sUOM, String sProductClass, String sInvOrgCode ) {
        String sQuery = " WHERE ITEM_ID='" + sItemID+"'";
        sQuery += " AND UOM ='" +sUOM +"'";
        sQuery += " AND PRODUCT_CLASS ='" + sProductClass +"'";
        sQuery += " AND ORGANIZATION_CODE ='" + sInvOrgCode +"'";
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Inventory_ItemDBHome.getInstance());
        bldr.appendString( "ITEM_ID","=" , sItemID);
        bldr.appendAND().appendString( "UOM","=" , sUOM);
        bldr.appendAND().appendString( "PRODUCT_CLASS","=" , sProductClass);
        bldr.appendAND().appendString( "ORGANIZATION_CODE","=" , sInvOrgCode);
        return bldr;
    }

    /**
     * This method returns the serial numbers at the node within the given
     * range of serial numbers, verifying the range for existence.
     *
     * @param ctx
     * @param inElem
     * @param eSerialElem
     * @param sShipNodeKey
     * @param sInventoryItemKey
     * @return
     */
    public YFCElement getSerialNumbers(YFSContext ctx, YFCElement inElem,
            YFCElement eSerialElem, String sShipNodeKey,
            String sInventoryItemKey) {
        // This overload always verifies the range: both bounds must be present and must exist at
        // the node.
        return this.getSerialNumbers(ctx, inElem, eSerialElem, sShipNodeKey,
                sInventoryItemKey, true);
    }

    /**
     * This method returns the serial numbers at the node within the given
     * range of serial numbers. If throwError = "N", serial numbers range
     * is not verified for existence
     *
     * @param ctx
     * @param inElem
     * @param eSerialElem
     * @param sShipNodeKey
     * @param sInventoryItemKey
     * @param bThrowError
     * @return
     */
    public YFCElement getSerialNumbers(YFSContext ctx, YFCElement inElem,
            YFCElement eSerialElem, String sShipNodeKey,
            String sInventoryItemKey, boolean bThrowError) {
        cat.beginTimer("getSerialNumbers");

        YFCElement listSerialNumbers = YFCDocument.createDocument(
                "SerialList").getDocumentElement();
        String sFromSerialNo = eSerialElem.getAttribute("FromSerialNo");
        String sToSerialNo = eSerialElem.getAttribute("ToSerialNo");
        String fromCount = eSerialElem.getAttribute("FromCount");

        // Both bounds must be non-void and must exist at the node before any listing happens.
        if (bThrowError) {
            validateFromAndToSerialNumbers(sFromSerialNo, sToSerialNo);
            validateSerialsForExistenceAtNode(ctx, sInventoryItemKey,
                    sFromSerialNo, sToSerialNo);
        }
        // Runs even when bThrowError is false, because the width filter in the loop below relies
        // on both bounds having the same length.
        validateLengthOfSerials(sFromSerialNo, sToSerialNo);

        // Every value placed inside a quoted literal here goes through escapeSqlLiteral.
        String sQueryForList = "";
        int sLengthOfSerial = sFromSerialNo.length();
        int iTotalNoOfSerials = 0;

        // Only serials currently at a node are listed.
        sQueryForList += " WHERE AT_NODE='Y'";
        if (!YFCObject.isVoid(sShipNodeKey)) {
            sQueryForList += " AND SHIPNODE_KEY ='" + escapeSqlLiteral(sShipNodeKey) + "'";
        }
        if (!YFCObject.isVoid(sInventoryItemKey)) {
            sQueryForList += " AND INVENTORY_ITEM_KEY='" + escapeSqlLiteral(sInventoryItemKey)
                    + "'";
        }
        sQueryForList += " AND (SERIAL_NO BETWEEN '" + escapeSqlLiteral(sFromSerialNo) + "'";
        sQueryForList += " AND '" + escapeSqlLiteral(sToSerialNo) + "'";
        sQueryForList += " )";

        YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();
        YIMBeforeGetSerialNumbersStruct struct = new YIMBeforeGetSerialNumbersStruct();
        struct.setInElem(inElem);
        struct.setQuery(sQueryForList);
        // Registered extensions may rewrite the query. The text read back from the struct is what
        // actually runs, so every condition must be appended before this call.
        epr.invokeExtensions(ctx,
                "com.pelmevel.yim.ep.beforeGetSerialNumbers", struct);
        sQueryForList = struct.getQuery();

        YFCDocument apiTemplate = getAPITemplate(ctx, "getSerialNumbers", inElem);
        YFCElement templateRootNode = apiTemplate.getDocumentElement();
        YFCElement templateSerialNumbers = null;
        // Guards against a template document that has no root element.
        if( templateRootNode != null ){
        	templateSerialNumbers =  templateRootNode.getChildElement( "Serial" );
        }
        YFCDocument SerialDocument = YFCDocument.createDocument( "Serial" );

        // Passing Integer.MAX_VALUE as the limit loads every matching row.
        List serialList = YFS_Global_Serial_NumDBHome.getInstance().listWithWhere(ctx, sQueryForList, Integer.MAX_VALUE);

        for ( int i = 0; i < serialList.size(); i++) {
            YFS_Global_Serial_Num oSerial = (YFS_Global_Serial_Num) serialList.get(i);
            YFCElement serialElem = oSerial.getXML( SerialDocument, templateSerialNumbers );
            int sLength = serialElem.getAttribute("SerialNo").length();
            // The SERIAL_NO BETWEEN filter compares text, not numbers, so it can return serials of
            // other widths. This check keeps only serials as wide as FromSerialNo. For example,
            // the range "100" to "200" also matches "1500", because "1500" sorts after "100" and
            // before "200" as text; this check drops it.
            if (sLengthOfSerial == sLength) {
                listSerialNumbers.importNode(serialElem);
                iTotalNoOfSerials += 1;
            }
        }
        // Counts only the serials that passed the width filter.
        listSerialNumbers.setAttribute("TotalNumberOfRecords",
                String.valueOf(iTotalNoOfSerials));
        // An empty result is an error only when the range is being verified; otherwise an empty
        // SerialList is returned.
        if (bThrowError) {
            if (iTotalNoOfSerials == 0) {
                YFCException ex = new YFCException("INV80_048");
                ex.setAttribute("ShipNode", sShipNodeKey);
                ex.setAttribute("FromSerialNo", sFromSerialNo);
                ex.setAttribute("ToSerialNo", sToSerialNo);
                throw ex;
            }
        }
        
        cat.endTimer("getSerialNumbers");
        return listSerialNumbers;
    }

    /**
     * Doubles single quotes so a value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Null passes through unchanged. For example, AB'12 becomes AB''12.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * This method validates the Serial numbers for existence at the node
     *
     * @param sInventoryItemKey
     * @param fromSerialNo
     * @param toSerialNo
     */
    private void validateSerialsForExistenceAtNode(YFSContext ctx,
            String sInventoryItemKey, String fromSerialNo, String toSerialNo) {
        // Both endpoints must exist at the node for the item; a missing endpoint makes the whole
        // range fail with INV80_048.
        PLTQueryBuilder bldr = getFromGlobalSerialNumWC(sInventoryItemKey, fromSerialNo);

        YFS_Global_Serial_Num oFromSerial = YFS_Global_Serial_NumDBHome
                .getInstance().selectWithWhere(ctx, bldr);
        bldr.clear();
        bldr = getToGlobalSerialNumWC(sInventoryItemKey, toSerialNo);
        YFS_Global_Serial_Num oToSerial = YFS_Global_Serial_NumDBHome
                .getInstance().selectWithWhere(ctx, bldr);
        if (YFCObject.isVoid(oFromSerial) || YFCObject.isVoid(oToSerial)) {
            YFCException ex = new YFCException("INV80_048");
            ex.setAttribute("InventoryItemKey", sInventoryItemKey);
            ex.setAttribute("FromSerialNo", fromSerialNo);
            ex.setAttribute("ToSerialNo", toSerialNo);
            throw ex;
        }
    }

    /**
     * Return the Where Clause for the Global Serial Number.
     * @param sInventoryItemKey
     * @param toSerialNo
     * @return  Returns the object of type PLTQueryBuilder
     */
    PLTQueryBuilder getToGlobalSerialNumWC(String sInventoryItemKey, String toSerialNo) {
        PLTQueryBuilder bldr = new PLTQueryBuilder( YFS_Global_Serial_NumDBHome.getInstance());
        // Restricts the match to serials currently at the node.
        bldr.append(" AT_NODE='Y'");
        bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=" , sInventoryItemKey);
        bldr.appendAND().appendString("SERIAL_NO", "=" , toSerialNo);
        return bldr;
    }
    /**
     * Return the Where Clause for the Global Serial Number.
     * @param sInventoryItemKey     The Inventory Item Key.
     * @param fromSerialNo          The From Serial Number.
     * @return  Returns the object of type PLTQueryBuilder
     */
    PLTQueryBuilder getFromGlobalSerialNumWC(String sInventoryItemKey, String fromSerialNo) {
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Global_Serial_NumDBHome.getInstance());
        bldr.append(" AT_NODE='Y'");
        bldr.appendAND().appendString("INVENTORY_ITEM_KEY", "=" , sInventoryItemKey);
        bldr.appendAND().appendString("SERIAL_NO", "=" , fromSerialNo);
        return bldr;
    }

    /**
     * This method generates a sequence of consecutive serial numbers for the
     * given range of serial numbers
     *
     * @param ctx
     * @param inElem
     * @return
     */
    public YFCDocument generateSerialNumbers(YFSContext ctx, YFCElement inElem) {
        YFCElement eSerialElem = inElem
                .getChildElement("SerialElem");
        String sInvOrgCode = inElem
                .getAttribute("OrganizationCode");
        String sItemIdentification = inElem
                .getAttribute("ItemID");
        String sUnitOfMeasure = inElem.getAttribute("UnitOfMeasure");

        YFCElement serialElement = generateSerialNumbers(ctx, inElem,
                eSerialElem, sInvOrgCode, sItemIdentification, sUnitOfMeasure);
        // Returns the owner document of the generated list; on the user exit path, this is the
        // document the exit produced.
        return serialElement.getOwnerDocument();
    }

    /**
     * This method generates a sequence of consecutive serial numbers for the
     * given range of serial numbers
     *
     * @param ctx
     * @param inElem
     * @param eSerialElem
     * @return
     */
    public YFCElement generateSerialNumbers(YFSContext ctx, YFCElement inElem,
            YFCElement eSerialElem, String sInvOrgCode,
            String sItemIdentification, String sUnitOfMeasure) {

        String sFromSerialNo = eSerialElem.getAttribute("FromSerialNo");
        String sToSerialNo = eSerialElem.getAttribute("ToSerialNo");
        String itemId = null;
        
        // Explicit arguments take precedence; the matching input attributes are used only when an
        // argument is void.
        if( !YFCObject.isVoid( sItemIdentification )){
        	itemId = sItemIdentification;
        }else {
        	itemId = inElem.getAttribute("ItemID");
        }
        
        String invOrg = null;
        if( !YFCObject.isVoid( sInvOrgCode )){
        	invOrg = sInvOrgCode;
        }else {
        	invOrg = inElem.getAttribute("OrganizationCode");
        }        
        
        String UOM = null;
        if( !YFCObject.isVoid( sUnitOfMeasure )){
        	UOM = sUnitOfMeasure;
        }else {
        	UOM = inElem.getAttribute("UnitOfMeasure");
        }

        PLTQueryBuilder bldr = getOrganizationWC( invOrg );
        cat.debug("Where Caluse for Organization Code is :: "+bldr.getReadableWhereClause());
        YFS_Organization oOrg = YFS_OrganizationDBHome
                .getInstance().selectWithWhere(ctx, bldr);
        if (oOrg == null) {
            throw new YFCException("INV80_036");
        }
        // Items are looked up under the organization's catalog organization, not the organization
        // code passed in.
        String sCatalogOrg = oOrg.getCatalog_Organization_Code();

        bldr.clear();
        bldr = getItemWC( itemId, UOM, sCatalogOrg );
        cat.debug("Where Caluse for Item :: "+ bldr.getReadableWhereClause());
        YFS_Item oItem = YFS_ItemDBHome.getInstance().selectWithWhere(ctx, bldr);
        if (!YFCObject.isVoid(oItem)) {
            // Items that carry secondary serials are rejected, because this method only produces
            // primary serial numbers. The error reports the item and its secondary-serial count.
            if (oItem.getNum_Secondary_Serials() > 0) {
                YFCException ex = new YFCException("INV80_037");
                ex.setAttribute("ItemID", oItem.getItem_Id());
                ex.setAttribute("NumSecondarySerials", String
                        .valueOf(oItem.getNum_Secondary_Serials()));
                ex.setAttribute("FromSerialNo", sFromSerialNo);
                ex.setAttribute("ToSerialNo", sToSerialNo);
                throw ex;
            }
        }

        try {
            ctx.setUEParam("EnterpriseCode", "");
            String sDataSeq = oOrg.getCatalog_Organization_Code();
            INVGetSerialSequenceUE ue = (INVGetSerialSequenceUE) ctx
                    .getUserExit("yfs.ue.generateSerialSequence.class");
            cat.debug("Calling INVGetSerialSequenceUE ");
            // When the user exit is configured, its output replaces built-in generation
            // completely. None of the validation or numeric generation below runs for that path.
            if (ue != null) {
                cat.debug("User Exit Implememted..... ");
                Document serialListDoc = ue.generateSerialSequence(ctx
                        .getEnvironment(), eSerialElem.getOwnerDocument()
                        .getDocument());
                YFCDocument outDoc = YFCDocument.getDocumentFor(serialListDoc);
                YFCElement outElem = outDoc.getDocumentElement();
                // The total is recounted from the Serial elements the exit returned, whatever
                // count the exit itself may have set.
                int iTotalNoOfRecords = outElem.getElementsByTagName("Serial")
                        .getLength();
                outElem.setAttribute("TotalNumberOfRecords", String
                        .valueOf(iTotalNoOfRecords));
                return outDoc.getDocumentElement();
            }
        } catch (YFSUserExitException e) {
            YFCException ex = new YFCException(e, e.getMessage());
            ex.setAttribute("UserExit: ", "yfs.ue.generateSerialSequence.class");
            throw ex;
        }

        YFCElement listSerialNumbers = YFCDocument.createDocument(
                "SerialList").getDocumentElement();
        int iTotalNoOfSerials = 0;
        // Validate Serial Numbers for Validity
        validateFromAndToSerialNumbers(sFromSerialNo, sToSerialNo);
        validateLengthOfSerials(sFromSerialNo, sToSerialNo);

        // Gives "Integer" when both bounds fit in an int and "Long" when they only fit in a long;
        // anything else throws INV80_038. For example, "0000000001" to "3000000000" takes the Long
        // path, because 3000000000 exceeds 2147483647.
        String sDatatype = validateFromToSerialNumberDatatype(sFromSerialNo, sToSerialNo);
        int totalLengthOfSerial = sFromSerialNo.length();

        if (YFCObject.equals(sDatatype, "Integer")) {
            int iFromSerialNo = Integer.parseInt(sFromSerialNo);
            int iToSerialNo = Integer.parseInt(sToSerialNo);
            // Validate Serial Numbers to define the ranges properly
            validateSerialValues(sFromSerialNo, sToSerialNo, sDatatype);
            // generate Sequence
            for (int j = iFromSerialNo; j <= iToSerialNo; j++) {
                YFCElement eSerialNumberElement = listSerialNumbers
                        .createChild("SerialNo");

                // Pads with zeros back to the input width, so leading zeros survive the numeric
                // round trip. For example, "0098" to "0102" yields 0098, 0099, 0100, 0101, 0102.
                String serial = YFCUtils.LPAD(String.valueOf(j), '0',
                        totalLengthOfSerial);
                eSerialNumberElement.setAttribute("SerialNo",
                        serial);
                iTotalNoOfSerials += 1;
            }
        } else if (YFCObject.equals(sDatatype, "Long")) {
            long lFromSerialNo = Long.parseLong(sFromSerialNo);
            long lToSerialNo = Long.parseLong(sToSerialNo);
            // Validate Serial Numbers to define the ranges properly
            validateSerialValues(sFromSerialNo, sToSerialNo, sDatatype);
            // generate Sequence
            for (long j = lFromSerialNo; j <= lToSerialNo; j++) {
                YFCElement eSerialNumberElement = listSerialNumbers
                        .createChild("SerialNo");

                String serial = YFCUtils.LPAD(Long.toString(j), '0',
                        totalLengthOfSerial);
                eSerialNumberElement.setAttribute("SerialNo",
                        serial);
                iTotalNoOfSerials += 1;
            }
        }

        listSerialNumbers.setAttribute("TotalNumberOfRecords", String
                .valueOf(iTotalNoOfSerials));
        return listSerialNumbers;
    }

    /**
     * Prepares the Where Clause for Item
     * @param itemId        The Item Id for which we need to generate the Serial Number.
     * @param UOM           The Unit Of Measure of the Item.
     * @param sCatalogOrg   The Catalog Organization of the Item.
     * @return              It returns the Object of type PLTQueryBuilder.
     */
    PLTQueryBuilder getItemWC(String itemId, String UOM, String sCatalogOrg) {
        PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_ItemDBHome.getInstance());
        bldr.appendString( "ORGANIZATION_CODE","=" , sCatalogOrg);
        bldr.appendAND().appendString( "ITEM_ID","=" , itemId);
        bldr.appendAND().appendString( "UOM","=" , UOM);
        return bldr;
    }
	/**
	 * A single equality condition on the organization code; callers clear this builder and replace
	 * it after the organization is read.
	 */
	PLTQueryBuilder getOrganizationWC(String orgCode) {
        PLTQueryBuilder bldr = new PLTQueryBuilder( YFS_OrganizationDBHome.getInstance());
        bldr.appendString( "ORGANIZATION_CODE","=" , orgCode);
		return bldr;
	}

    /**
     * This method will validate the Serial number values. If the from value
     * is greater than the to value, it will throw an exception.
     *
     * @param fromSerialNo
     * @param toSerialNo
     */
    private void validateSerialValues(String fromSerialNo, String toSerialNo, String sDatatype) {
        // The datatype chooses the parse width, so long values are never parsed as int here.
        if (YFCObject.equals(sDatatype, "Integer")) {
            int iFromSerialNo = Integer.parseInt(fromSerialNo);
            int iToSerialNo = Integer.parseInt(toSerialNo);

            if (iFromSerialNo > iToSerialNo) {
                YFCException ex = new YFCException("INV80_040");
                ex.setAttribute("FromSerialNo", fromSerialNo);
                ex.setAttribute("ToSerialNo", toSerialNo);
                throw ex;
            }
        }
        if (YFCObject.equals(sDatatype, "Long")) {
            long lFromSerialNo = Long.parseLong(fromSerialNo);
            long lToSerialNo = Long.parseLong(toSerialNo);

            if (lFromSerialNo > lToSerialNo) {
                YFCException ex = new YFCException("INV80_040");
                ex.setAttribute("FromSerialNo", fromSerialNo);
                ex.setAttribute("ToSerialNo", toSerialNo);
                throw ex;
            }
        }
    }

    /**
     * This Method validates whether Serial Number is a valid Number data type.
     *
     * @param fromSerialNo
     * @param toSerialNo
     * @return
     */
    private String validateFromToSerialNumberDatatype(String fromSerialNo, String toSerialNo) {
        String sDatatype="";
        try {
            Integer.parseInt(fromSerialNo);
            Integer.parseInt(toSerialNo);
            sDatatype = "Integer";
        }
        catch (java.lang.NumberFormatException e) {
            if(YFCObject.equals(sDatatype, ""))
            {
                try{
                    Long.parseLong(fromSerialNo);
                    Long.parseLong(toSerialNo);
                    sDatatype = "Long";
                }
                catch(java.lang.NumberFormatException ex) {
                    YFCException exception = new YFCException("INV80_038");
                    exception.setAttribute("FromSerialNo", fromSerialNo);
                    exception.setAttribute("ToSerialNo", toSerialNo);
                    throw exception;
                }
            }
        }
        return sDatatype;
    }

    /**
     * This Method validates the from and to serial numbers, If no values are
     * specified, it will throw an exception
     *
     * @param fromSerialNo
     * @param toSerialNo
     */
    private void validateFromAndToSerialNumbers(String fromSerialNo, String toSerialNo) {
        // A missing from number is reported before a missing to number.
        if (YFCObject.isVoid(fromSerialNo)) {
            YFCException ex = new YFCException("INV80_043");
            ex.setAttribute("FromSerialNo", "");
            throw ex;
        }
        if (YFCObject.isVoid(toSerialNo)) {
            YFCException ex = new YFCException("INV80_044");
            ex.setAttribute("ToSerialNo", "");
            throw ex;
        }
        if (YFCObject.isVoid(fromSerialNo) && YFCObject.isVoid(toSerialNo)) {
            YFCException ex = new YFCException("INV80_039");
            ex.setAttribute("FromSerialNo", "");
            ex.setAttribute("ToSerialNo", "");
            throw ex;
        }
    }

    /**
     * This Method validates whether the From Serial Number and To Serial Number
     * values have same length or not. If not, it will throw an exception.
     *
     * @param fromSerialNo
     * @param toSerialNo
     */
    private void validateLengthOfSerials(String fromSerialNo, String toSerialNo) {
        // The bounds must have the same length. For example, "099" and "1000" are rejected with
        // INV80_045.
        if (YFCObject.equals(fromSerialNo.length(), toSerialNo.length()) == false) {
            YFCException ex = new YFCException("INV80_045");
            ex.setAttribute("FromSerialNo", fromSerialNo);
            ex.setAttribute("ToSerialNo", toSerialNo);
            throw ex;
        }
    }

    /**
     * This method takes a node as input and returns the corresponding node key.
     *
     * @param ctx
     * @param sShipNode
     * @return
     */
    public String getShipNodeKey(YFSContext ctx, String sShipNode) {
        YFS_Ship_Node oShipNode = YFS_Ship_NodeDBHome
                .getInstance().selectWithShipNode(ctx, sShipNode);
        return oShipNode.getShipnode_Key();
    }

    private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName,
            YFCElement inElem) {

        YFCDocument template = null;
        // An inline template under Template/SerialList in the input takes precedence over the
        // configured API template.
        if (!YFCObject.isVoid(inElem.getChildElement("Template"))
                && !YFCObject.isVoid(inElem.getChildElement(
                        "Template").getChildElement(
                        "SerialList"))) {
            YFCDocument tempDoc = YFCDocument
                    .createDocument("SerialList");
            YFCElement eSerial = inElem.getChildElement("Template")
                    .getChildElement("SerialList")
                    .getChildElement("Serial");
            // Only the Serial child is copied. Without one, the template is a bare SerialList, and
            // the caller then looks up a null Serial template.
            if (!YFCObject.isVoid(eSerial)) {
                tempDoc.getDocumentElement().importNode(eSerial);
            }
            template = tempDoc;
        }
        if (template == null) {
            template = YCPTemplateManager.getInstance().getAPITemplate(oEnv,
                    sAPIName, null, null);
        }
        if (template == null) {
            // Fails with YFS10379 when neither an inline nor a configured template exists for the
            // API.
            throw new YFCException("YFS10379", sAPIName);
        }
        return template;
    }
}
