package com.pelmevel.inv.business;

import com.pelmevel.shared.dbclasses.YFS_Status_AuditDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCExecuteSqlUtil;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSDatabaseTypes;
import com.pelmevel.yfs.core.YFSEntityDBHome;
import com.pelmevel.yfs.dblaypgm.YFSDBHome;
import com.pelmevel.yfs.util.YFSConsts;
import com.pelmevel.yfs.util.YFSErrors;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.omg.CORBA.StringHolder;

public class YFSDBStatusAudit_ado    
implements        
YFSErrors,
YFSConsts,
YFSDatabaseTypes
{

	private final String _className = "YFSDBStatusAudit_ado";

	private static YFCLogCategory cat = YFCLogCategory.instance(YFSDBStatusAudit_ado.class);

	/**
	**		Constructor
	 **/
	public YFSDBStatusAudit_ado() {
        if (YFCLogManager.verboseEnabled) {
	    cat.verbose("YFSDBStatusAudit_ado- No Parameters");
        }
	}


	/**
	**		A function to check whether a status event has to thrown
	**		depending on the last age no, last time raised etc.
	**	
	**	@param     YFSContext        oEnv             		- Environment Context
	**	@param     String           TranType        	- The Transaction Type
	**	@param     String           TranKey        		- The Transaction Key
	**	@param     String           TranStatus        	- Reserved for the Transaction Status
	**	@param     String           AgeNo        		- The current age no.
	**	@param     String           RuleName        		- The rule name
	**	@param     String           RuleID            		- The rule ID
	**	@param     String           RuleFieldName     	- The rule field
	**	@param     String           sInventoryOrgCode  	- The EnterpriseCode
	**	@return    true if status event has to be raised, false otherwise
	**/	

	public boolean ShouldNewInvMonitorStatusEventBeRaised(
			YFSContext oEnv,
			String TranType,
			String TranKey, 
			String TranStatus,
			String AgeNo,
			String RuleName,
			String RuleID,
			String RuleFieldName,
			String sInventoryOrgCode)
	{
		cat.beginTimer("ShouldNewInvMonitorStatusEventBeRaised");
	        if (YFCLogManager.verboseEnabled) {
		cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + TranType + ":" + TranKey + ":" + TranStatus + ":" +
							AgeNo + ":"+RuleName + ":"+RuleID + ":"+RuleFieldName + ":"+sInventoryOrgCode);
           }

	String strTmp = "";	
	PLTQueryBuilder sSQLStmnt = getQueryStatement(TranType, TranKey, TranStatus, AgeNo );
	Statement stmt = null;
	Timestamp AlertRaisedAt;
	Timestamp AlertRaisedAt1;

	try {		
        // The statement is closed in the finally block. The result set is closed only on the
        // normal path, so an early return or exception leaves it open.
        stmt = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Status_AuditDBHome.getInstance()).createStatement();
        ResultSet oRecSet = stmt.executeQuery(sSQLStmnt.getReadableWhereClause(true));

        // MAX() over no rows still returns one row with a null value, so an empty result set means
        // the query itself went wrong.
        if (!oRecSet.next()) {
        	//Should never happen
        	throw new YFCException("YFS10000","No records found" + sSQLStmnt);
        }
        AlertRaisedAt = oRecSet.getTimestamp(1);
        String ob = oRecSet.getString(1);
        // A null MAX means no alert was ever recorded for this age number, so the event is raised.
        if (YFCUtils.isVoid(ob)) return true;

		//Latest alert raised for this transaction across all age numbers
		PLTQueryBuilder sSQLStmnt1 = getQueryStatement2(TranType, TranKey, TranStatus);
		Statement stmt1 = null;
        // The second statement is closed only on the normal path; the early return on ob1 and any
        // exception leave it open.
        stmt1 = YSCExecuteSqlUtil.getConnectionForEntity(oEnv, YFS_Status_AuditDBHome.getInstance()).createStatement();
		ResultSet oRecSet1 = stmt1.executeQuery(sSQLStmnt1.getReadableWhereClause(true));

		if (!oRecSet1.next()) {
			//Should never happen
			throw new YFCException("YFS10000","No records found" + sSQLStmnt1);
		}
		AlertRaisedAt1 = oRecSet1.getTimestamp(1);
		String ob1 = oRecSet1.getString(1);
		// This check is reached only after an alert was found for this age number, so a null here
		// would mean the two queries disagree.
		if (YFCUtils.isVoid(ob1)) return true;

		if (oRecSet1 != null)
			oRecSet1.close();
		YFSDBHome.closeStatement(stmt1);
		if (oRecSet != null)
			oRecSet.close();
    } 
    catch(Exception ex){
        YFCException e = new YFCException(ex);
        throw e;
    } finally{
        YFSDBHome.closeStatement(stmt);
        cat.endTimer("ShouldNewInvMonitorStatusEventBeRaised");
   }
   
   //If another alert has been raised since the last one for this age no, raise the Event
	if (AlertRaisedAt.before(AlertRaisedAt1))
		return true;

   //Otherwise the last alert has to be older than the configured relog interval (in hours)
   YFCDataBuf oDataBuf = new YFCDataBuf();
   StringHolder RuleSetValue = new StringHolder();
   
   oDataBuf.append("EnterpriseCode",sInventoryOrgCode);
   
   // The rule value is read in hours; with a value of 24, the threshold is 24 * 3600 * 1000 =
   // 86,400,000 ms.
   YFSRuleManager.getSystemRules(oEnv,oDataBuf,RuleName, RuleFieldName, RuleSetValue);
   long tDiff =  System.currentTimeMillis() - AlertRaisedAt.getTime();
   // Equal timestamps fall through to this check, so a repeat at the same level waits out the full
   // relog interval.
   if ( tDiff >  (YFCUtils.doublefromString(RuleSetValue.value))*3600.*1000.) 
   	return true;
	else
  	return false;

} 


private PLTQueryBuilder getQueryStatement2(
			String TranType,
			String TranKey,
			String TranStatus) {

PLTQueryBuilder qBldr = new PLTQueryBuilder(false);

        // MAX always yields exactly one row, with a null value when no row matches the filter.
        qBldr.append("SELECT " + YFSEntityDBHome.YANTRA_IDENTIFIER + " MAX(ALERT_RAISED_TIMESTAMP) FROM YFS_STATUS_AUDIT");
        qBldr.appendWHERE();
        qBldr.appendString("TRAN_TYPE", "=", TranType);
        qBldr.appendAND().appendString("TRAN_KEY", "=", TranKey);
		// An empty transaction status is matched as a single space. A null status fails here with
		// a NullPointerException.
		qBldr.appendAND().appendString("TRAN_STATUS", "=", TranStatus.length() == 0?" ":TranStatus);
return qBldr;
}

	private PLTQueryBuilder getQueryStatement(
			String tranType,
			String tranKey,
			String tranStatus,
			String ageNo) {

		// ageNo must parse as an integer, or Integer.valueOf throws NumberFormatException.
		return getQueryStatement2(tranType, tranKey, tranStatus)
				.appendAND().appendInteger("AGE_NO", "=", Integer.valueOf(ageNo));

	} 

 }
