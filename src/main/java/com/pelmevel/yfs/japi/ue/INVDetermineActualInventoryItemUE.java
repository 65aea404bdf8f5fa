/*
 * Declares one callback that takes an environment and an input XML document and returns a
 * document.
 */
package com.pelmevel.yfs.japi.ue;

public interface INVDetermineActualInventoryItemUE {
  public org.w3c.dom.Document determineActualInventoryItem(
      com.pelmevel.yfs.japi.YFSEnvironment env,
      org.w3c.dom.Document inDoc)
      throws com.pelmevel.yfs.japi.YFSUserExitException;
}
