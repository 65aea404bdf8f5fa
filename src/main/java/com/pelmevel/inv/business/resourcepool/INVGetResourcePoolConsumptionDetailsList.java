/*
 * Returns the consumption detail records matching the input as a ConsumptionDetailList document.
 * Before querying, a service resource given by pool ID and node but no pool key gets that key
 * looked up and written into the input, and the where clause is then built from the whole root
 * element. Each record is rendered through the ConsumptionDetail part of the API output template,
 * which must exist.
 */
package com.pelmevel.inv.business.resourcepool;

import com.pelmevel.shared.dbclasses.YFS_Res_PoolDBHome;
import com.pelmevel.shared.dbclasses.YFS_Res_Pool_Consmptn_DtlsDBHome;
import com.pelmevel.shared.dbi.YFS_Res_Pool;
import com.pelmevel.shared.dbi.YFS_Res_Pool_Consmptn_Dtls;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;

import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

public class INVGetResourcePoolConsumptionDetailsList {
	public INVGetResourcePoolConsumptionDetailsList() {
	}
	
	/**
	 * Runs the API once with a sample context and an input file, printing the result.
	 */
	public static void main(String[] s) throws Exception {
        YFSContext oEnv = null;
        oEnv = new YCPContext("sampleuser", "sampleuser");
	   	YFCDocument doc = null;
	    File x = new File("c:/Aquila71/Inventory/XMLs/INV_getResourcePoolConsumptionDetailsList_input.xml");
	    FileReader xml = new FileReader(x);
	    doc = YFCDocument.parse(xml);
       
	    INVGetResourcePoolConsumptionDetailsList xx = new INVGetResourcePoolConsumptionDetailsList();
	    YFCDocument outDoc = xx.getResourcePoolConsumptionDetailsList(oEnv, doc);
	    System.out.println("outDoc is "+outDoc.getString());
       
    }
	
	
	private static YFCLogCategory cat  = YFCLogCategory.instance(INVGetResourcePoolConsumptionDetailsList.class);
    
		public YFCDocument getResourcePoolConsumptionDetailsList(YFSContext oEnv, YFCDocument inDoc) {
		cat.beginTimer("getResourcePoolConsumptionDetailsList");
		try {
			YFCElement eRootElem = inDoc.getDocumentElement();
			
			//Check if the Resource Pool Key is void for Service Resource. If so - default it from the Resource Pool
			checkAndDefaultResourcePoolKeyForServiceResource(oEnv, eRootElem);

			YFCQueryBuilder.EntityNode wcnode = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().getWhereClauseNodePS(oEnv, eRootElem);
			// Integer.MAX_VALUE as the limit means every matching row is returned.
			List colConsmptnDtlsList = YFS_Res_Pool_Consmptn_DtlsDBHome.getInstance().listWithWhere(oEnv, new YFCQueryBuilder().getWhereClausePS(wcnode), Integer.MAX_VALUE);
			
			 YFCDocument oTemplate = getAPITemplate(oEnv, "getResourcePoolConsumptionDetailsList");
			 YFCElement templateRootNode = oTemplate.getDocumentElement();
			 // A template root without a ConsumptionDetail child passes null as the template to
			 // getXML for each record.
			 YFCElement templateConsmptnDtls = templateRootNode != null ? templateRootNode.getChildElement("ConsumptionDetail") : null;
			 
			 YFCDocument outDoc = YFCDocument.createDocument("ConsumptionDetailList");
			 YFCElement eOutRootElem = outDoc.getDocumentElement();
			 Iterator i = colConsmptnDtlsList.iterator();
			 while(i.hasNext()) {
				 YFS_Res_Pool_Consmptn_Dtls oConsmptnDtls = (YFS_Res_Pool_Consmptn_Dtls) i.next();
				 YFCElement eConsmptnDtlsElem = oConsmptnDtls.getXML(outDoc, templateConsmptnDtls, "ConsumptionDetail"); 
				 eOutRootElem.appendChild(eConsmptnDtlsElem);
			 }
			 return outDoc;
			
		} finally {
			cat.endTimer("getResourcePoolConsumptionDetailsList");
		}
	}
	
	/**
	 * Looks only at CapacityConsumption/ServiceResource; the lookup runs when ResourcePoolKey is
	 * void and both ResourcePoolId and Node are set. The pool is selected with a where clause
	 * built from that element's attributes, and when none is found the input is left unchanged.
	 */
	private void checkAndDefaultResourcePoolKeyForServiceResource(YFSContext oEnv, YFCElement eRootElem) {
		YFCElement eCapacityConsumption = eRootElem != null ? eRootElem.getChildElement("CapacityConsumption") : null;
		YFCElement eServiceResource = eCapacityConsumption != null ? eCapacityConsumption.getChildElement("ServiceResource") : null;
		if(eServiceResource != null) {
			String sResPoolKey = eServiceResource.getAttribute("ResourcePoolKey");
			String sResPoolID = eServiceResource.getAttribute("ResourcePoolId");
			String sNode = eServiceResource.getAttribute("Node");
			if(YFCCommon.isVoid(sResPoolKey) && !YFCCommon.isVoid(sResPoolID) && !YFCCommon.isVoid(sNode)) {
				
				PLTQueryBuilder bldr = new PLTQueryBuilder(YFS_Res_PoolDBHome.getInstance());
				bldr.appendQueryBuilder(YFS_Res_PoolDBHome.getInstance().getWhereClausePS(eServiceResource));
				YFS_Res_Pool oResPool = YFS_Res_PoolDBHome.getInstance().selectWithWhere(oEnv, bldr);
				
				if(oResPool != null) {
					eServiceResource.setAttribute("ResourcePoolKey", oResPool.getResource_Pool_Key());
				}
			}
		}
	}

	/**
	 * Throws YFS10379 with the API name when no template is configured, so the caller never gets
	 * null.
	 */
	private YFCDocument getAPITemplate(YFSContext oEnv, String sAPIName){
		YFCDocument template = null;
		template = YCPTemplateManager.getInstance().getAPITemplate(oEnv, sAPIName, null, null);
		if(template == null)
			throw new YFCException("YFS10379", sAPIName);
		return template;
	}
	
}
