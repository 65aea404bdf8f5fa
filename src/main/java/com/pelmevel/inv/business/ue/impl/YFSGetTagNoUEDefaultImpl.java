/*
 * Computes a tag number string from an input XML document. Each TagAttribute element supplies a
 * Name/Value pair, and those directly under ExtendedTagAttributes are keyed as "Extn_" plus their
 * Name instead. All pairs go into one TreeMap, so the values come out ordered by key, trimmed, and
 * joined with "|". Any exception is printed and rethrown as a YFSUserExitException.
 */
package com.pelmevel.inv.business.ue.impl;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.yfs.japi.ue.YFSGetTagNoUE;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.w3c.dom.Document;

public class YFSGetTagNoUEDefaultImpl implements YFSGetTagNoUE{

	public String getTagNo(YFSEnvironment env, Document inXML)
			throws YFSUserExitException {
		try{
			// figure out the pairs of (key,values) for (Name, Value) fields
			// sort them based on key 
			// Value1|Value2|Value3|......Valuek
			SortedMap mMap = new TreeMap();
			YFCDocument inDoc = YFCDocument.getDocumentFor(inXML);
			YFCElement root = inDoc.getDocumentElement();
			YFCNodeList nodeList = root.getElementsByTagName("TagAttribute");
			for(int i=0;i<nodeList.getLength();i++){
				YFCElement elem = (YFCElement)nodeList.item(i);
				// must not add extended tag attributes.
				if(!YFCCommon.equals("ExtendedTagAttributes", elem.getParentElement().getTagName())) {
					// If a Name repeats, the later value overwrites the earlier one, so only the
					// last one counts.
					mMap.put(elem.getAttribute("Name"), elem.getAttribute("Value").trim());
				}
			}
			
			/*
			 * Get the Element "ExtendedTagAttributes", which has "TagAttribute" sub elements.
			 * (Name, Value) fields 
			 * Name will be of the format "Extn_<OriginalName>".
			 */
			nodeList = root.getElementsByTagName("ExtendedTagAttributes");
			if (nodeList.getLength() > 0) {
				// Only the first ExtendedTagAttributes element is read, even if there are several.
				YFCElement extnAttrElem = (YFCElement)nodeList.item(0);
				YFCNodeList extnNodeList = extnAttrElem.getElementsByTagName("TagAttribute");
				for(int i=0;i<extnNodeList.getLength();i++) {
					YFCElement elem = (YFCElement)extnNodeList.item(i);
					String sExtnName = "Extn_" + elem.getAttribute("Name");
					mMap.put(sExtnName, elem.getAttribute("Value").trim());
				}

			}			
			StringBuffer sbTemp = new StringBuffer();
			Collection colValues = mMap.values();
			Iterator i = colValues.iterator();
			while(i.hasNext()){
				// The separator goes only between values, so keys B=" x " and A="y" give "y|x",
				// and an empty map gives "".
				if(sbTemp.length()>0)
					sbTemp.append("|");
				sbTemp.append((String)i.next());
			}
			return sbTemp.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new YFSUserExitException("Error in YFSGetTagNoUE User Exit");
		}
	}

}
