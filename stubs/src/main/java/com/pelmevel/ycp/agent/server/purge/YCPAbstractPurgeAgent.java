// Stand-in for the host platform: base of the purge agents (criteria, lead days, delete of purged rows).
package com.pelmevel.ycp.agent.server.purge;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.agent.server.YCPAbstractAgent;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public abstract class YCPAbstractPurgeAgent extends YCPAbstractAgent {
    private static final Logger LOG = Logger.getLogger(YCPAbstractPurgeAgent.class.getName());

    public abstract List getPurgeJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception;

    public abstract void purge(YFSEnvironment env, Document executionMessage) throws Exception;

    @Override
    public List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception {
        return getPurgeJobs(env, criteria, lastMessageCreated);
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

    /** Rows are kept for this many days (criteria attribute LeadDays, default 30). */
    public int getLeadDays() {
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
    public YDate getPurgeUntilDate(YFSContext ctx) {
        return YDate.newDate(ctx.getDBDate().getYDate(), -1 * getLeadDays());
    }

    /** Deletes a purged row (only in live mode). */
    public void purge(YFSContext ctx, YFCEntity entity) {
        if (entity == null) {
            return;
        }
        if (isLiveMode()) {
            entity.delete();
        } else {
            LOG.info(getApiName() + " test mode, would purge " + entity);
        }
    }

    public void purge(YFSContext ctx, Collection entities) {
        if (entities == null) {
            return;
        }
        for (Object o : entities) {
            purge(ctx, (YFCEntity) o);
        }
    }

    public void logPurgeData(YFCElement data) {
        if (data != null) {
            LOG.info(getApiName() + " purged: " + data);
        }
    }
}
