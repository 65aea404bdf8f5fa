// Stand-in for the host platform: base of the agents (getJobs, then executeJob for each job).
package com.pelmevel.ycp.agent.server;

import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.List;

import org.w3c.dom.Document;

public abstract class YCPAbstractAgent extends YCPBaseAgent {

    /** The first batch of jobs, as one Jobs document holding the job messages. */
    public Document getJobs(YFSEnvironment env, Document criteria) throws Exception {
        setCriteria(criteria);
        List jobs = getJobs(env, criteria, null);
        YFCDocument doc = YFCDocument.createDocument("Jobs");
        if (jobs != null) {
            for (Object o : jobs) {
                YFCElement e = YFCDocument.getDocumentFor((Document) o).getDocumentElement();
                doc.getDocumentElement().importNode(e);
            }
        }
        return doc.getDocument();
    }
}
