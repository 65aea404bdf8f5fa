/*
 * Collects supply elements into one Supplies document during a transaction and raises a single
 * INVENTORY_CHANGE / SUPPLY_CHANGE_LIST event from it. The instance is a per-transaction singleton
 * held in INVTransactionCache. Callers bracket nested work with enter and exit, and canRaiseEvent
 * is true only when the event is configured and the stack is empty. raiseEvent sends the collected
 * document and then removes the instance from the cache, so the next getInstance starts with an
 * empty document and stack.
 */
package com.pelmevel.inv.business.inventory;

import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.INVTransactionSingleton;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.core.YFSEventManager;

import java.util.HashMap;
import java.util.Stack;

public class INVSupplyChangeListEventManager implements INVTransactionSingleton {
  public static INVSupplyChangeListEventManager getInstance(YFSContext ctx) {
    INVTransactionCache cache = INVFactory.getCache(ctx);
    INVSupplyChangeListEventManager instance =
      (INVSupplyChangeListEventManager) cache.getTransactionSingleton(INVSupplyChangeListEventManager.class);
    if (instance == null) {
      instance = new INVSupplyChangeListEventManager();
      cache.registerTransactionSingleton(INVSupplyChangeListEventManager.class, instance);
    }
    return instance;
  }

  private INVSupplyChangeListEventManager() {
  }

  /**
   * Goes through INVInventoryConfigHolder, so the event configuration is looked up once per
   * transaction.
   */
  public boolean isEventEnabled(YFSContext ctx) {
    return INVInventoryConfigHolder.getInstance(ctx).isRaiseEventReqd(
        ctx,
        "INVENTORY_CHANGE",
        "SUPPLY_CHANGE_LIST"
        );
  }

  /**
   * Imports a deep copy into eventDoc and appends it under the Supplies root.
   */
  public void addSupplyElement(YFCElement supplyElement) {
    YFCElement importedElement = eventDoc.importNode(supplyElement, true);
    YFCElement eventElement = eventDoc.getDocumentElement();
    eventElement.appendChild(importedElement);
  }

  /**
   * Each enter pushes one marker and each exit pops one. An exit without a matching enter throws
   * EmptyStackException from Stack.pop.
   */
  public INVSupplyChangeListEventManager enter() {
    countDown.push(1);
    return this;
  }
  public INVSupplyChangeListEventManager exit() {
    countDown.pop();
    return this;
  }

  public boolean canRaiseEvent(YFSContext ctx) {
    return isEventEnabled(ctx) && countDown.isEmpty();
  }
  /**
   * Does not consult canRaiseEvent itself. It passes an empty map and an empty string as the
   * remaining arguments.
   */
  public void raiseEvent(YFSContext ctx) {
    YFSEventManager oEventManager = new YFSEventManager();
    oEventManager.raiseEvent(
      ctx,
      new HashMap(),
      eventDoc,
      "INVENTORY_CHANGE",
      "SUPPLY_CHANGE_LIST",
      ""
      );
    // Because the singleton is dropped after raising, supplies added later in the same transaction
    // go to a fresh instance and a new document.
    reset(ctx);
  }

  private void reset(YFSContext ctx) {
    INVFactory.getCache(ctx).removeTransactionSingleton(INVSupplyChangeListEventManager.class);
  }

  private Stack<Integer> countDown = new Stack<Integer>();
  private YFCDocument eventDoc = YFCDocument.createDocument("Supplies");
}
