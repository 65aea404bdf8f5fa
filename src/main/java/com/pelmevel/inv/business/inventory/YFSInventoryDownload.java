/*
 * Sends return adjustments to a warehouse interface: it encodes the adjustment as one fixed-width
 * text record and queues that record as a row in the download interface table. downloadInventory
 * filters the request, and only a RETURN adjustment at a ship node whose interface type is
 * WMS_YANTRA goes on to convertToDCSFormat and then InsertInventoryDownload. The row's sequence
 * number comes from a separate sequence for each ship node, reduced by getNextDBSeqNo.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.dbi.YFS_Ship_Node;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCErrorDetails;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Dnld_Tab_1;
import com.pelmevel.yfs.dblaypgm.YFS_Infc_Dnld_Tab_1DBHome;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.io.File;
import java.io.FileReader;

import org.w3c.dom.Document;

public class YFSInventoryDownload implements YFSConsts, YFSErrors
{
	private static YFCLogCategory cat =
		YFCLogCategory.instance(YFSInventoryDownload.class);
	
	

	/**
	 * Returns null on every path. It exits early when there is no XML child, when AdjustmentType
	 * is not RETURN, or when the node's interface type is not WMS_YANTRA. Exceptions are printed
	 * and rethrown.
	 */
	public Document downloadInventory(YFSEnvironment  oEnv,Document inDoc ) throws Exception
	{
		try
		{
			try
			{	
				YFCDocument yDoc = YFCDocument.getDocumentFor(inDoc);
				
				if(YFCLogManager.verboseEnabled)
				{	
					cat.verbose("Parameters:" + yDoc.getString());
				}
				
				if(yDoc == null)
					return null;
				YFCElement root = yDoc.getDocumentElement();
				YFCElement eChild = root.getChildElement("XML");
				
				if (eChild == null)
					return null;
				String sAdjustmentType = eChild.getAttribute("AdjustmentType");
				String sShipNode = eChild.getAttribute("ShipNode");

				
				if (!YFCUtils.equals(sAdjustmentType, "RETURN"))
					return null;

				// Look up the ship node to check its interface type.
				YFS_Ship_Node oShipNode = YCPFactory.getInstance().getShipNode((YFSContext) oEnv, sShipNode);
				oShipNode.getInterface_Type();
				if (!YFCUtils.equals(oShipNode.getInterface_Type(), "WMS_YANTRA"))
					return null;
				
				// The record is built before the insert, and the insert stores it unchanged as the
				// row's interface data.
				String sDCSFormatString = convertToDCSFormat((YFSContext) oEnv, eChild);
				cat.debug("DCS String:" + sDCSFormatString);
				InsertInventoryDownload((YFSContext) oEnv, sShipNode, sDCSFormatString);
				return null;
	
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
		catch(Throwable e)
		{

			throw e;
		}
	}

	/**
	 * Concatenates fields in a fixed order, with RPAD space-padding or truncating each variable
	 * field. Apart from the time field, the widths add up to 229 characters: for example 5 for
	 * ship node, 40 for item, 6 for product class, 20 for location, 8 for user and three
	 * 30-character reference fields.
	 */
	private String convertToDCSFormat(YFSContext oEnv, YFCElement eChild)
	{
		String tempField = null;
		YDate tDate=YDate.newDate( oEnv.getDBDate().getTime() );
		String tTimeStamp=tDate.toString();
		// Getting the Date and Time Stamp
		String sDate=tTimeStamp.substring(0,8);
		String sTime=tTimeStamp.substring(8);
		StringBuffer sDCSFormat = new StringBuffer();
		tempField=RPAD(eChild.getAttribute("ShipNode"),5); // Customer Warehouse Id
		sDCSFormat.append(tempField);
		sDCSFormat.append("INVCHG");   // Fixed value
		sDCSFormat.append("AD"); // Tran Type
		sDCSFormat.append(sDate);
		sDCSFormat.append(sTime);
		sDCSFormat.append("001"); // Fixed Value
		sDCSFormat.append("WIMT ");  // Fixed Value
		tempField=RPAD(" ",5); // Placeholder for customer ID
		sDCSFormat.append(tempField);
		tempField=RPAD(" ",4); // Process Indicator 
		sDCSFormat.append(tempField);
		tempField=RPAD(eChild.getAttribute("ItemID"),40); // Item ID
		sDCSFormat.append(tempField);
		tempField=RPAD(eChild.getAttribute("ProductClass"),6); // Product Class
		sDCSFormat.append(tempField);
		sDCSFormat.append("EACH"); // Fixed value
		tempField=RPAD(" ",2); // UOM Indicator 
		sDCSFormat.append(tempField);
		tempField="0000000"; // Lot number, passed as zeros
		sDCSFormat.append(tempField);
		// Quantity is cast to int, so 12.9 becomes 12, and then padded to seven characters by
		// LPAD.
		int itempField = (int) eChild.getDoubleAttribute("Quantity");
		tempField=String.valueOf(itempField);
		tempField=YFCUtils.LPAD(tempField,' ',7);
		sDCSFormat.append(tempField);
		
		cat.debug("The Quantity:"+tempField);
		tempField="0000000"; // Zero inventory quantity
		sDCSFormat.append(tempField);
		tempField=RPAD(eChild.getAttribute("WarehouseLocation"),20); // Warehouse location
		sDCSFormat.append(tempField);
		tempField=RPAD(oEnv.getUserId(),8); // User Id
		sDCSFormat.append(tempField);
		// WMSReferenceField1 takes precedence, and SupplyReference is used only when it is blank.
		// Reference field 2 falls back from WMSReferenceField2 to SupplyType in the same way.
		if(!YFCUtils.isVoid(eChild.getAttribute("WMSReferenceField1")))
			tempField=RPAD(eChild.getAttribute("WMSReferenceField1"),30); // Reference Field 1
		else 
			tempField=RPAD(eChild.getAttribute("SupplyReference"),30);
		
		sDCSFormat.append(tempField);
		if(!YFCUtils.isVoid(eChild.getAttribute("WMSReferenceField2")))
			tempField=RPAD(eChild.getAttribute("WMSReferenceField2"),30); // Reference Field 2
		else 
			tempField=RPAD(eChild.getAttribute("SupplyType"),30);
		
		sDCSFormat.append(tempField);
		tempField=RPAD(" ",30); // Reference Field 3
		sDCSFormat.append(tempField);
		
		return sDCSFormat.toString();
	}

	/**
	 * Writes one row for the warehouse, stamped with the database time, with the interface type
	 * INVD and the given record as its data.
	 */
	private void InsertInventoryDownload(YFSContext oEnv, String ShipNode, String Data)
	{
		//Shipnode will be the warehouse
		//Data will be what we got from the convertToDCSFormat called previously from downloadInventory function
		cat.beginTimer("InsertDCSOrdDnldinfc_dnld_tab_1");
		YTimestamp timeStamp = YTimestamp.newTimestamp(oEnv.getDBDate());
		long seqNo1 = getNextDBSeqNo(oEnv, ShipNode);
		long seqNo2 = 1L;
		
		// The database session is altered only when the context has no cursor-sharing value.
		if(YFCCommon.isVoid(oEnv.getCursorSharing()) )
				YFSSystem.alterDatabaseSession(oEnv);

		YFS_Infc_Dnld_Tab_1 oinfc_dnld_tab_1 = new YFS_Infc_Dnld_Tab_1();
		try
		{
			// The second part is always 1, so a reduced sequence of 3456 yields 345600001.
			long seqNo = 100000L * seqNo1 + seqNo2;
			oinfc_dnld_tab_1.setWhse(ShipNode);
			oinfc_dnld_tab_1.setInterface_Type("INVD");
			oinfc_dnld_tab_1.setTran_Time_Stamp(timeStamp);
			oinfc_dnld_tab_1.setSeq_No(seqNo);
			oinfc_dnld_tab_1.setInterface_Data(Data);
			oinfc_dnld_tab_1.setProcessed_Flag("0");
			oinfc_dnld_tab_1.setError_Reason("");
			oinfc_dnld_tab_1.setRemote_Host_Id("YFS");
			oinfc_dnld_tab_1.setCreate_Time_Stamp(null);
			oinfc_dnld_tab_1.setModify_Time_Stamp(null);
			oinfc_dnld_tab_1.setUserid("YFS");
			oinfc_dnld_tab_1.setMod_Program_Id("YFS");

			cat.debug("###########################################################################################");
			cat.debug("Calling insert into YFS_Infc_Dnld_Tab_1");
			
			((YFS_Infc_Dnld_Tab_1DBHome)YFS_Infc_Dnld_Tab_1DBHome.getInstance()).
				insert(oEnv, oinfc_dnld_tab_1, ShipNode);
		}catch (YFCException ex)
		{
			// Database errors are wrapped in a new YFCException that keeps the original as its
			// cause.
			YFCException yex = new YFCException(ex,"YFS10000");
			throw yex;
		}
		cat.endTimer("InsertDCSOrdDnldinfc_dnld_tab_1");
	}
	
	
	/**
	 * Returns exactly reqLength characters by space-padding or truncating. RPAD("AB",5) gives "AB
	 * " and RPAD("ABCDEFG",5) gives "ABCDE". A null input becomes "   " for length 3, and stays
	 * null when reqLength is below 1.
	 */
	public static String RPAD(String instr, int reqLength) {

		if (instr == null) {
			if (reqLength < 1) {
				return null;
			}
			instr = " ";
		}
		if (instr.length() == reqLength)
			return instr;
		else {
			int len = instr.length();

			for (int i = len; i < reqLength; i++) {
				instr = instr + " ";
			}

			if (instr.length() > reqLength)
				instr = instr.substring(0, reqLength);
		}
		return instr;

	}
	
	/**
	 * Each ship node has its own sequence, and only the last four digits are kept, so 123456
	 * becomes 3456. A failure is logged and then rethrown as the same exception with an added
	 * detail naming the sequence.
	 */
	private long getNextDBSeqNo(YFSContext ctx, String shipNode) throws YFCException {
		try {
			long seqNo = ctx.getNextDBSeqNo("SEQ_INFC_DNLD_TAB_1_" + shipNode);
			return seqNo % 10000;
		} catch(YFCException ex) {
			cat.error("Exception in getNextDBSeqNo()");
			cat.error("The Error : "+ ex.toString());
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("Sequence", "SEQ_INFC_DNLD_TAB_1_" + shipNode);
			YFCErrorDetails oError = new YFCErrorDetails("YFS10234",oDataBuf.toString());
			throw ex.addError(oError);
		}
	}
	
	/**
	 * Runs downloadInventory once against a parsed request file using a test-user context.
	 */
	public static void main(String args[]) throws Exception{
	
		
		YFSContext oEnv = null;
		oEnv = new YCPContext("testuser", "testuser");
		
		YFCDocument doc = null;
		
		File x =new File("D:/downloadInventory.xml");
		FileReader xml= new FileReader(x);
		doc = YFCDocument.parse(xml);
		
		doc.getDocumentElement();
		
		YFSInventoryDownload xx=new YFSInventoryDownload();
		
		
		 xx.downloadInventory(oEnv,(Document)doc.getDocument());
		
	}

}
