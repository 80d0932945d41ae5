/*
 * Items shown as saved items report their kind through getSavedItemType.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces;

public interface ISavedItem {
  SavedItemType getSavedItemType();
}
