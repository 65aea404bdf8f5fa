// Stand-in for the host platform: what every agent shares: the agent server's job loop.
package com.pelmevel.ycp.agent.server;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPContext;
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
    public int run(YFSContext callerEnv, Document criteria) throws Exception {
        this.criteria = criteria;
        // The agent's program id (written to the audit columns, 40 characters): its class's simple name.
        String progId = callerEnv.getProgId();
        if (progId != null && progId.length() > 40) {
            String name = getClass().getSimpleName();
            progId = name.length() > 40 ? name.substring(0, 40) : name;
        }
        // The agent server runs its agents in the platform's own context, on the caller's connection.
        YFSContext env = callerEnv instanceof YCPContext ? callerEnv
            : new YCPContext(callerEnv.getConnection(), callerEnv.getUserId(), progId);
        env.setProgId(progId);
        return loop(env, criteria);
    }

    private int loop(YFSContext env, Document criteria) throws Exception {
        int executed = 0;
        Document last = null;
        String previousBatch = null;
        long previousPending = -1;
        while (true) {
            List jobs = getJobs(env, criteria, last);
            if (jobs == null || jobs.isEmpty()) {
                break;
            }
            String batch = describe(jobs);
            if (batch.equals(previousBatch)) {
                // The same jobs again go on only while each batch changes what is pending (a purge's next batch).
                long pending = getPendingJobCount(env, YFCDocument.getDocumentFor(criteria).getDocumentElement());
                if (pending < 0 || pending == previousPending) {
                    LOG.warning(getClass().getName() + ": getJobs handed out the same jobs again; stopping");
                    break;
                }
                previousPending = pending;
            }
            previousBatch = batch;
            for (Object job : jobs) {
                Document msg = (Document) job;
                if (isCriteriaCopy(criteria, msg)) {
                    // A copy of the criteria with attributes added (e.g. one per inventory organization)
                    // is the criteria of a run of its own.
                    this.criteria = msg;
                    executed += loop(env, msg);
                    this.criteria = criteria;
                    last = msg;
                    continue;
                }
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

    private static boolean isCriteriaCopy(Document criteria, Document msg) {
        org.w3c.dom.Element c = criteria == null ? null : criteria.getDocumentElement();
        org.w3c.dom.Element m = msg == null ? null : msg.getDocumentElement();
        if (c == null || m == null || !c.getTagName().equals(m.getTagName())
                || m.getAttributes().getLength() <= c.getAttributes().getLength()) {
            return false;
        }
        for (int i = 0; i < c.getAttributes().getLength(); i++) {
            org.w3c.dom.Node a = c.getAttributes().item(i);
            if (!a.getNodeValue().equals(m.getAttribute(a.getNodeName()))) {
                return false;
            }
        }
        return true;
    }

    private static String describe(List jobs) {
        List<String> parts = new ArrayList<String>();
        for (Object o : jobs) {
            parts.add(o instanceof Document ? YFCDocument.getDocumentFor((Document) o).toString() : String.valueOf(o));
        }
        return parts.toString();
    }
}
