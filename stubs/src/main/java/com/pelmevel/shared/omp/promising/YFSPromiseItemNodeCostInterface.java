// Stand-in for the host platform: the cost of an item at a node as promising sees it.
package com.pelmevel.shared.omp.promising;

public interface YFSPromiseItemNodeCostInterface {
    String getInventoryOrganizationCode();

    String getItem_Id();

    String getProduct_Class();

    String getUom();

    String getShipnode_Key();

    void setInternalUnitCost(double cost);
}
