/*
 * Builds the detail XML for one resource pool from an input ResourcePool element. It checks the
 * input, loads the pool record from the root element, and renders it through the output template
 * of the getResourcePoolDetails API. On that rendered element it then trims the effective date
 * ranges and fills in serviced item descriptions, but only where the template holds DayValidity or
 * ServicedItem elements. The TransactInWorkDay flag from the input is set on the pool object
 * before rendering and set back to false afterward. main runs the whole flow on an XML file read
 * from a fixed local path and prints the result.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.inv.INVConstants;
import com.pelmevel.shared.inv.INVErrorCodes;
import com.pelmevel.shared.inv.INVLiterals;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycm.YCMItemFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;

/**
 * This is a wrapper object responsible for getting the resource pool details.
 *
 */
public class INVGetResourcePoolDetails
implements INVErrorCodes, INVLiterals, INVConstants
{

	/**
	 * One static logger shared by every instance; verbose and debug output from all methods goes
	 * through it.
	 */
	private static YFCLogCategory cat = 
		YFCLogCategory.instance(INVGetResourcePoolDetails.class);

	/**
	 * Test driver: it parses the fixed file into a document, calls getResourcePoolDetails and
	 * prints the root element. A missing file makes FileReader throw out of main.
	 */
	public static void main( String[] args) throws Exception
	{
		YFSContext oEnv = null;


			oEnv = new YCPContext("aa", "aa");

			YFCDocument doc = null;
			File x = new 
			File("C:/Orion/Platform/com/pelmevel/tests/calendar/INV_getResourcePoolDetails_Input.xml");
			FileReader xml = new FileReader(x);

			doc = YFCDocument.parse(xml);
			
			INVGetResourcePoolDetails xx = new INVGetResourcePoolDetails();
			YFCDocument outDoc = xx.getResourcePoolDetails(oEnv, doc);
			System.out.println( "outDoc is " + outDoc.getDocumentElement() );
	}
	
	
	public INVGetResourcePoolDetails()
	{
		    cat.debug( "INVGetResourcePoolDetails()" );
	}
	
	/**
	 * Runs validation, lookup and rendering in that order and returns a new document, not inDoc.
	 * Validation comes first so that malformed input fails with an input error rather than a
	 * failed lookup.
	 */
	public YFCDocument getResourcePoolDetails(YFSContext oEnv, YFCDocument inDoc)
	{
		//get rootNode
		YFCElement rootNode = inDoc.getDocumentElement();
		if ( YFCLogManager.verboseEnabled )
		{
			cat.verbose("rootNode.getString():" + rootNode.getString());
		}

		//Validate the input XML
		validateInputXML(oEnv, rootNode);		
		
		//create YFS_ResPool instance
		YFS_Res_Pool yrp = 
			YFS_Res_PoolDBHome.getInstance().selectWithKey(oEnv, rootNode);
			
		// No matching pool raises INV10014, carrying every identifying value that was given so the
		// caller can see which one missed.
		if (yrp == null) 
		{
			 YFCException ye = new YFCException("INV10014");
			 ye.setAttribute("ResourcePoolId", rootNode.getAttribute("ResourcePoolId"));
			 ye.setAttribute("Node", rootNode.getAttribute("Node"));
			 ye.setAttribute("ResourcePoolKey", rootNode.getAttribute("ResourcePoolKey"));
			 throw ye;
		}
	
		YFCDocument outXML = getResourcePoolXML(oEnv, rootNode, yrp);
		return outXML;
	}
	
	
	
		//Either ResourcePoolKey must be passed, OR all of Node,
		//CapacityOrganizationCode and ResourcePoolId must be passed.
	private void validateInputXML(YFSContext oEnv, YFCElement rootNode)
	{
			//Verify root node is ResourcePool.
			String rootElementName = rootNode.getNodeName();
			// The root must be named exactly ResourcePool; any other name raises INV10003 with the
			// name that was found.
			if (!YFCUtils.equals(rootElementName, "ResourcePool"))
			{
				YFCException ye = new YFCException("INV10003", rootElementName);
				throw ye;
			}
			
				//Verify resourcePoolKey VS Node, capacityOrganizationCode and resourcePoolId
			if (YFCUtils.isVoid(rootNode.getAttribute("ResourcePoolKey")))
			{
				// A present ResourcePoolKey is enough on its own, and the other three attributes
				// are then not checked. Without a key, one void value among Node,
				// CapacityOrganizationCode and ResourcePoolId raises INV10008.
				if (YFCUtils.isVoid(rootNode.getAttribute("Node")) ||
					YFCUtils.isVoid(rootNode.getAttribute("CapacityOrganizationCode")) ||
					YFCUtils.isVoid(rootNode.getAttribute("ResourcePoolId")))
				{
					YFCException ye = new YFCException("INV10008");
					{
						ye.setAttribute("ResourcePoolId", rootNode.getAttribute(
									"ResourcePoolId"));
						ye.setAttribute("ResourcePoolKey", rootNode.getAttribute(
									"ResourcePoolKey"));
						ye.setAttribute("Node", rootNode.getAttribute(
									"Node"));
						ye.setAttribute("CapacityOrganizationCode", rootNode.getAttribute(
									"CapacityOrganizationCode"));
					}
					throw ye;
				}  
		}
	}
	
	//Create the output XML from the YFS_Res_Pool object
	//return the resource pool xml
	private YFCDocument getResourcePoolXML(YFSContext oEnv, 
			YFCElement rootNode, YFS_Res_Pool yrp)
	{
		// The output shape comes from the API template, and no template for this API name raises
		// YFS10379.
		String sAPIName = "getResourcePoolDetails";
		YFCDocument apiTemplate = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);
		if (apiTemplate == null) {
			throw new YFCException("YFS10379", sAPIName);
		}
		YFCDocument outDoc = YFCDocument.createDocument();
		YFCElement templateRootNode = apiTemplate.getDocumentElement();
	
		// The input flag is put on the pool before getXML and cleared again further down, so the
		// value does not stay on the yrp object after this call.
		yrp.transactInWorkDay(rootNode.getBooleanAttribute("TransactInWorkDay"));
        YFCElement oRPElement = yrp.getXML(outDoc, templateRootNode);
        // The pool element is appended to outDoc before the trimming and description steps, which
        // edit it in place.
        outDoc.appendChild(oRPElement);
        
		removeUnwantedEffDateRange(oEnv, rootNode, yrp, oRPElement, templateRootNode);
		appendItemDescription(oEnv, yrp, oRPElement, templateRootNode);
		// TransactInWorkDay is written to the output only when true; false leaves the attribute
		// out.
		if (yrp.transactInWorkDay())
		{
			oRPElement.setAttribute("TransactInWorkDay", "Y");
		}
		yrp.transactInWorkDay(false);

		return outDoc;
	}



	/**
	 * Copies item descriptions onto each ServicedItem in the output, but only those description
	 * attributes that the template's first ServicedItem element declares.
	 */
	private void appendItemDescription(YFSContext oEnv, 
		YFS_Res_Pool yrp, YFCElement outElement, YFCElement templateRootNode)
	{
		YFCNodeList templateNodeList = ( templateRootNode == null ? null : templateRootNode.getElementsByTagName("ServicedItem") );
		YFCElement eServicedItem = ( templateRootNode == null ? null : (YFCElement)templateNodeList.item(0) );

		//bail early if servicedItem shouldn't be in the template
		if (eServicedItem == null)
		{
			return;
		}

		// A ServicedItem template with neither description attribute needs no item lookups, so the
		// method returns before any database access.
		if (!( eServicedItem.hasAttribute( "ShortDescription" ) ||
			 eServicedItem.hasAttribute( "LongDescription" ) ))
		{
			return;
		}


		String sCapOrgCode = yrp.getCapacity_Organization_Code();	
		// Items are looked up under the catalog organization of the pool's capacity organization;
		// a missing capacity organization raises INV10013.
		YFS_Organization oOrg = 
		YFS_OrganizationDBHome.getInstance().selectWithPK(oEnv, sCapOrgCode);

		if (oOrg == null)
		{
			YFCException ye = new YFCException( "INV10013", sCapOrgCode );
			throw ye;
		}

		String sCatOrgCode = oOrg.getCatalog_Organization_Code();

		String sUOM = yrp.getCapacity_Uom();

		YCMItemFactory oItemMgr = YCMFactory.getInstance().getItemFactory();
        
		// Every ServicedItem in the output is fetched by catalog organization, ItemID, an empty
		// value and the pool's capacity unit of measure. Any item not found stops the whole call
		// with YCM0033.
		YFCNodeList nlItem = outElement.getElementsByTagName("ServicedItem");
		for (int i = 0; i < nlItem.getLength(); i++)
		{
			YFCElement eItem = (YFCElement) nlItem.item(i);
			if ( YFCLogManager.verboseEnabled )
			{
				cat.verbose("servicedItem element-"+eItem.toString());
			}

			String sItemId = eItem.getAttribute("ItemID");
			YFS_Item oItem = oItemMgr.getItemDetails(oEnv, sCatOrgCode, 
										sItemId, "", sUOM);

			if (oItem == null)
			{
				YFCException ye = new YFCException("YCM0033");
				ye.setAttribute( "ItemID", sItemId );
				ye.setAttribute( "CatalogOrganizationCode", sCatOrgCode );
				ye.setAttribute( "CapacityUnitOfMeasure", sUOM );
				throw ye;
			}

			if ( eServicedItem.hasAttribute( "ShortDescription" ) )
			{
				eItem.setAttribute("ShortDescription", 
								oItem.getShort_Description());
			}

			if ( eServicedItem.hasAttribute( "LongDescription" ) )
			{
				// LongDescription is filled from the item's extended description, not from a field
				// of the same name.
				eItem.setAttribute("LongDescription", 
						oItem.getExtended_Description());
			}

		}

	}

	/**
	 * Removes EffectiveDateRange elements that don't match the period asked for in the input. It
	 * acts only when the template has a DayValidity element and the output has at least one range.
	 */
	private void removeUnwantedEffDateRange( YFSContext oEnv, 
						 YFCElement rootNode, YFS_Res_Pool yrp, 
						 YFCElement outElement, YFCElement templateRootNode)
	{
		YFCNodeList templateNodeList = ( templateRootNode == null ? null : templateRootNode.getElementsByTagName("DayValidity") );
		YFCElement dayValidityNode = ( templateRootNode == null ? null : (YFCElement)templateNodeList.item(0) );

		//bail early if DayValidity shouldn't be in the template
		if ( dayValidityNode == null )
		{
			return;
		}

		YFCElement eEffectiveDateRanges = 
			outElement.getChildElement("EffectiveDateRanges");

		if ( eEffectiveDateRanges == null )
		{
			return;
		}
		YFCNodeList nlEffectiveDateRange = 
			eEffectiveDateRanges.getElementsByTagName("EffectiveDateRange");
		if ( nlEffectiveDateRange.getLength() <= 0 )
		{			
			return;
		}     
		
		YDate oPassedEffFromDate = null;
		YDate oPassedEffToDate = null;
		String sStdCapPeriodKey = null;
		boolean bOnlyCurEffPerd = false;
		
		// OnlyCurrentEffectivePeriod is read only when present, so an absent attribute leaves
		// current-period mode off.
		if ( ! YFCCommon.isVoid( rootNode.getAttribute("OnlyCurrentEffectivePeriod") ) )
		{		
			bOnlyCurEffPerd = rootNode.getBooleanAttribute("OnlyCurrentEffectivePeriod");
			cat.debug("bOnlyCurEffPerd = "+bOnlyCurEffPerd);
		}
		if (bOnlyCurEffPerd)
		{
			// In current-period mode both bounds are the database date and the input dates and
			// period key are ignored. A range with both dates set is kept only when start <= now
			// <= end.
			oPassedEffFromDate = YDate.newDate( oEnv.getDBDate().getTime() );
			oPassedEffToDate = oPassedEffFromDate;
			
		}
		else 
		{
		
			oPassedEffFromDate = getEffectiveFromDate(oEnv, rootNode);
			oPassedEffToDate = getEffectiveEndDate(oEnv, rootNode);
			sStdCapPeriodKey = rootNode.getAttribute("ResPoolStdCapacityPeriodKey");
		}
		
		// With no dates and no period key given, every range is kept.
		if ( (oPassedEffFromDate == null) && (oPassedEffToDate == null) && 
			(YFCCommon.isVoid(sStdCapPeriodKey)))
		{
			return;
		}

		cat.debug("EffectiveStartDate"+oPassedEffFromDate);
		cat.debug("EffectiveEndDate"+oPassedEffToDate);
		cat.debug("ResPoolStdCapacityPeriodKey"+sStdCapPeriodKey);


		// After each removal i is moved back by one, so the next pass reads the same index again.
		for (int i=0; i < nlEffectiveDateRange.getLength(); i++)
		{
			YFCElement nEffectiveDateRange = 
				(YFCElement) nlEffectiveDateRange.item(i);
			YDate rpEffectiveStartDate = nEffectiveDateRange.getYDateAttribute("EffectiveStartDate");
			YDate rpEffectiveEndDate = nEffectiveDateRange.getYDateAttribute("EffectiveEndDate");
			String sRPStdCapPeriodKey = nEffectiveDateRange.getAttribute("ResPoolStdCapacityPeriodKey");
			
			// Branches are tried in order and the first match decides. With both dates F and T
			// given, a range with start F and end X fails the third and fourth tests, but the
			// fifth removes it because X != T. So when both range dates are set, a range survives
			// only if it matches both F and T.
			if (bOnlyCurEffPerd)
			{			
				// A range with a missing start or end date is never removed in current-period
				// mode.
				if ( 	(rpEffectiveStartDate != null) && 
					(rpEffectiveEndDate != null) && 
					( ( !rpEffectiveStartDate.lte(oPassedEffFromDate)) || 
					( !rpEffectiveEndDate.gte(oPassedEffToDate))))
				{
					eEffectiveDateRanges.removeChild(nEffectiveDateRange);
					i -= 1;
				}				 
			}
			//If ResPoolStdCapacityPeriodKey is passed, only the entries with a matching key are returned
			else if (!YFCCommon.isVoid(sStdCapPeriodKey) && !YFCCommon.isVoid(sRPStdCapPeriodKey))
			{
				// The key test applies only when the input and the range both carry a period key.
				// A range without a key falls through to the date tests.
				if(!YFCCommon.equals(sStdCapPeriodKey, sRPStdCapPeriodKey))
				{
					eEffectiveDateRanges.removeChild(nEffectiveDateRange);
					i -= 1;
				}
			}
			else if (	(oPassedEffFromDate != null) && 
					(oPassedEffToDate != null) && 
					(rpEffectiveStartDate != null) && 
					(rpEffectiveEndDate != null) && 
					(! rpEffectiveStartDate.equals( oPassedEffFromDate )) && 
					(! rpEffectiveEndDate.equals( oPassedEffToDate )))
			{
				eEffectiveDateRanges.removeChild(nEffectiveDateRange);
				i -= 1;
			}
			else if (	(oPassedEffFromDate != null) && 
					(rpEffectiveStartDate != null) && 
					(! rpEffectiveStartDate.equals( oPassedEffFromDate )))
			{
				eEffectiveDateRanges.removeChild(nEffectiveDateRange);
				i -= 1;
			}
			else if (	(oPassedEffToDate != null) && 
					(rpEffectiveEndDate != null) && 
					(! rpEffectiveEndDate.equals( oPassedEffToDate )))
			{
				eEffectiveDateRanges.removeChild(nEffectiveDateRange);
				i -= 1;
			}
		}
	}

	/**
	 * Returns null when EffectiveStartDate is absent or void; a null result turns off the date
	 * tests that depend on the start.
	 */
	private YDate getEffectiveFromDate(YFSContext oEnv, YFCElement rootNode )
	{
		YDate oEffFromDate = null;
		if (!YFCUtils.isVoid(rootNode.getAttribute("EffectiveStartDate")))
		{		
			oEffFromDate = rootNode.getYDateAttribute("EffectiveStartDate");
			
		}
		
		return oEffFromDate;
	}
	/**
	 * Works the same way for EffectiveEndDate: null when the attribute is void, otherwise its
	 * parsed date.
	 */
	private YDate getEffectiveEndDate(YFSContext oEnv, YFCElement rootNode )
	{
		YDate oEffToDate = null;
		
		if (!YFCUtils.isVoid(rootNode.getAttribute("EffectiveEndDate")))
		{
			oEffToDate = rootNode.getYDateAttribute("EffectiveEndDate");
		}
		
		return oEffToDate;
	}
	
	

}
