// Stand-in for the host platform: home of table YFS_SRVC_RESOURCE_ASSIGNMENT.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YFS_Service_Resource_Assignment;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFS_Service_Resource_AssignmentDBHome extends YFCEntityDBHome<YFS_Service_Resource_Assignment, YFS_Service_Resource_Assignment> {

    private static final YFS_Service_Resource_AssignmentDBHome instance = new YFS_Service_Resource_AssignmentDBHome();

    public static YFS_Service_Resource_AssignmentDBHome getInstance() {
        return instance;
    }

    protected YFS_Service_Resource_AssignmentDBHome() {
        super("YFS_SRVC_RESOURCE_ASSIGNMENT", new String[] { "SERVICE_RESOURCE_ASSIGNMENT_KEY" }, YFS_Service_Resource_Assignment.class);
        setEntityClass(EntityImplClasses.find("com.pelmevel.inv.customdb.YFS_Service_Resource_AssignmentImpl"));
    }
}
