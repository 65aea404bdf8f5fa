/*
 * Uses the inherited resource efficiency record with no behaviour of its own.
 */
package com.pelmevel.inv.customdb;

import com.pelmevel.shared.dbi.YFS_Service_Resource_Efficiency;

public class YFS_Service_Resource_EfficiencyImpl extends YFS_Service_Resource_Efficiency {}
