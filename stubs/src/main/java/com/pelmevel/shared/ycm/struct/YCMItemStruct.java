// Stand-in for the host platform: the item handed to the catalog's item extension points (e.g. before delete).
package com.pelmevel.shared.ycm.struct;

import com.pelmevel.shared.dbi.YFS_Item;

public class YCMItemStruct {
    private YFS_Item item;
    private boolean checkInventoryBeforeDelete;

    public YCMItemStruct() {
    }

    public YCMItemStruct(YFS_Item item, boolean checkInventoryBeforeDelete) {
        this.item = item;
        this.checkInventoryBeforeDelete = checkInventoryBeforeDelete;
    }

    public YFS_Item getItem() {
        return item;
    }

    public void setItem(YFS_Item item) {
        this.item = item;
    }

    public boolean isCheckInventoryBeforeDelete() {
        return checkInventoryBeforeDelete;
    }

    public void setCheckInventoryBeforeDelete(boolean check) {
        this.checkInventoryBeforeDelete = check;
    }
}
