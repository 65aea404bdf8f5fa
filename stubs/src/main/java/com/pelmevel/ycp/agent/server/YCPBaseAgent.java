// Stand-in for the host platform: what every agent shares: the agent server's job loop.
package com.pelmevel.ycp.agent.server;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public abstract class YCPBaseAgent {
    private static final Logger LOG = Logger.getLogger(YCPBaseAgent.class.getName());

    private Document criteria;

    public abstract List getJobs(YFSEnvironment env, Document criteria, Document lastMessageCreated) throws Exception;

    public abstract void executeJob(YFSEnvironment env, Document executionMessage) throws Exception;

    /** The number of jobs still waiting; agents that can count them override this. */
    public long getPendingJobCount(YFSContext ctx, YFCElement elemCriteria) {
        return -1;
    }

    public Document getCriteria() {
        return criteria;
    }

    public void setCriteria(Document criteria) {
        this.criteria = criteria;
    }

    /** What a job's lock is keyed on: the agent class (agents add their own parts). */
    protected String getLockParameters(Document inMessage) {
        return getClass().getName();
    }

    /** An attribute of the criteria's root; null when absent or empty. */
    protected String getCriteriaAttribute(String name) {
        if (criteria == null || criteria.getDocumentElement() == null) {
            return null;
        }
        String v = criteria.getDocumentElement().getAttribute(name);
        return v == null || v.length() == 0 ? null : v;
    }

    /**
     * The agent server's loop: ask for jobs (handing back the last message of the previous batch),
     * execute each and commit after each, until no job is left. A failing job is rolled back and its
     * failure passed on. Returns the number of jobs executed.
     */
    public int run(YFSContext env, Document criteria) throws Exception {
        this.criteria = criteria;
        int executed = 0;
        Document last = null;
        String previousBatch = null;
        while (true) {
            List jobs = getJobs(env, criteria, last);
            if (jobs == null || jobs.isEmpty()) {
                break;
            }
            String batch = describe(jobs);
            if (batch.equals(previousBatch)) {
                LOG.warning(getClass().getName() + ": getJobs handed out the same jobs again; stopping");
                break;
            }
            previousBatch = batch;
            for (Object job : jobs) {
                Document msg = (Document) job;
                try {
                    executeJob(env, msg);
                    env.commit();
                } catch (Exception e) {
                    env.rollback();
                    throw e;
                }
                executed++;
                last = msg;
            }
        }
        return executed;
    }

    private static String describe(List jobs) {
        List<String> parts = new ArrayList<String>();
        for (Object o : jobs) {
            parts.add(o instanceof Document ? YFCDocument.getDocumentFor((Document) o).toString() : String.valueOf(o));
        }
        return parts.toString();
    }
}
