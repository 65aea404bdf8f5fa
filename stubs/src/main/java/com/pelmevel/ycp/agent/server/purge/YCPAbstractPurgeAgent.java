// Stand-in for the host platform: base of the purge agents (criteria, lead days, delete of purged rows).
package com.pelmevel.ycp.agent.server.purge;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPBaseAgent;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.util.YFCDate;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public abstract class YCPAbstractPurgeAgent extends YCPBaseAgent {
    /** Extension point called with {TableCode, Key} before a record is purged. */
    public static final String BEFORE_PURGE = "YCPAbstractPurgeAgent.BEFORE_PURGE";

    private Integer leadDays;
    private static final Logger LOG = Logger.getLogger(YCPAbstractPurgeAgent.class.getName());

    public abstract List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception;

    public abstract void purge(YFSEnvironment env, Document executionMessage) throws Exception;

    @Override
    public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception {
        return getPurgeJobs(env, criteria, lastMessageCreated);
    }

    /** The first batch of purge jobs. */
    public List getJobs(YFSEnvironment env, Document criteria) throws Exception {
        setCriteria(criteria);
        return getJobs(env, criteria, null);
    }

    @Override
    public void executeJob(YFSEnvironment env, Document executionMessage) throws Exception {
        purge(env, executionMessage);
    }

    /** The enterprise named by the criteria (EnterpriseCode), or DEFAULT. */
    public String getEnterpriseCode() {
        String v = getCriteriaAttribute("EnterpriseCode");
        return v == null ? "DEFAULT" : v;
    }

    public void setLeadDays(int leadDays) {
        this.leadDays = Integer.valueOf(leadDays);
    }

    /** Rows are kept for this many days (set by the agent, else criteria attribute LeadDays, default 30). */
    public int getLeadDays() {
        if (leadDays != null) {
            return leadDays.intValue();
        }
        String v = getCriteriaAttribute("LeadDays");
        return v == null ? 30 : Integer.parseInt(v.trim());
    }

    /** Live mode deletes; test mode (criteria Live="N") only reports. */
    public boolean isLiveMode() {
        String v = getCriteriaAttribute("Live");
        return v == null || !"N".equalsIgnoreCase(v.trim());
    }

    public boolean useLastMessage() {
        return true;
    }

    public String getApiName() {
        return getClass().getSimpleName();
    }

    /** Records older than the database date minus the lead days are purged. */
    public YFCDate getPurgeUntilDate(YFSContext ctx) {
        return new YFCDate(YDate.newDate(ctx.getDBDate().getYDate(), -1 * getLeadDays()).getTime());
    }

    /** Before a record is purged: the extensions registered at BEFORE_PURGE see its table code and key. */
    public void PrgCallUE(YFSContext ctx, String tableCode, String key) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("TableCode", tableCode);
        m.put("Key", key);
        YCPExtensionPointRegistry.getInstance().invokeExtensions(ctx, BEFORE_PURGE, m);
    }

    /** Deletes a purged row (only in live mode). */
    public void purge(YFSEnvironment ctx, YFCEntity entity) {
        if (entity == null) {
            return;
        }
        if (isLiveMode()) {
            entity.delete();
        } else {
            LOG.info(getApiName() + " test mode, would purge " + entity);
        }
    }

    public void purge(YFSEnvironment ctx, Collection entities) {
        if (entities == null) {
            return;
        }
        for (Object o : entities) {
            purge(ctx, (YFCEntity) o);
        }
    }

    /** The where clause selecting a master record's children: COLUMN = key. */
    public PLTQueryBuilder getMasterClausePS(String column, String masterKey) {
        PLTQueryBuilder q = new PLTQueryBuilder();
        q.appendString(column, "=", masterKey);
        return q;
    }

    public void logPurgeData(YFCElement data) {
        if (data != null) {
            LOG.info(getApiName() + " purged: " + data);
        }
    }
}
