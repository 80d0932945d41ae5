/*
 * Extends the category node with a locale, a list of issue nodes and a per-locale map of item
 * text. The locale given at construction picks the default entry that getLocalizedItem returns.
 * The untranslated item text is kept in the shared row under "item". Every constructor starts with
 * an empty localization map, filled only through addLocalizedItem.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItemExtended;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryWrapperExtended extends CategoryWrapper implements ICategoryItemExtended {

    List<? extends ICategoryItem> issues = new ArrayList<>();
    Map<String,String> localizedItems = new HashMap<>();
    String mLocale;

    public CategoryWrapperExtended(String locale, long id, Long parentId, String type, String categoryName, Integer categoryPosition, String magazineName, Integer magazinePosition, String notLocalizedItem,List<? extends ICategoryItem> childs, List<? extends ICategoryItem> issues) {
        super(id, parentId, type, categoryName, categoryPosition, magazineName, magazinePosition,childs);
        // This writes into the HashMap that the superclass constructor has just created, next to
        // the other fields.
        row.put("item",notLocalizedItem);
        this.mLocale = locale;
        this.issues = issues;
    }

    /**
     * With this constructor issues stays the initial empty list and children stay the superclass
     * default.
     */
    public CategoryWrapperExtended(String locale, Map<String, Object> row) {
        super(row);
        this.mLocale = locale;
    }

    public CategoryWrapperExtended(String locale, Map<String, Object> row, List<? extends ICategoryItem> childs, List<? extends ICategoryItem> issues) {
        super(row,childs);
        this.mLocale = locale;
        this.issues = issues;
    }

    @Override
    public List<? extends ICategoryItem> getIssues() {
        return issues;
    }

    @Override
    public void setIssues(List<? extends ICategoryItem> issues) {
        this.issues = issues;
    }

    @Override
    public String getLocale() {
        return mLocale;
    }

    @Override
    public String getNotLocalizedItem() {
        return (String) row.get("item");
    }

    @Override
    public String getLocalizedItem() {
        // Returns null until addLocalizedItem has been called for the construction locale; there
        // is no fallback to the untranslated item.
        return localizedItems.get(mLocale);
    }

    @Override
    public String getLocalizedItem(String locale) {
        return localizedItems.get(locale);
    }

    @Override
    public void addLocalizedItem(String locale,String item) {
        // A second call for the same locale replaces the earlier text.
        localizedItems.put(locale,item);
    }
}
