// Stand-in for the host platform: database type codes.
package com.pelmevel.yfc.dblayer;

public interface YFCDatabaseTypes {
    int ORACLE = 1;
    int SQLSERVER = 2;
    int DB2 = 3;
    int DERBY = 8;
}
