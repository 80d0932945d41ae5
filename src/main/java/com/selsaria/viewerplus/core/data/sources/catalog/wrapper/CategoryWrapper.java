/*
 * Represents a category tree node as a string-keyed row map plus a list of child nodes, so nested
 * categories form a tree through getChilds. The field-list constructor builds a fresh HashMap
 * under the same keys the getters read. The map constructors adopt the caller's map as it is.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryWrapper implements ICategoryItem {
    /**
     * Starts empty for the map-only constructor. The other constructors and setChilds may replace
     * it with null.
     */
    List<? extends ICategoryItem> childs = new ArrayList<>();

    Map<String,Object> row;

    public CategoryWrapper(long id, Long parentId, String type, String categoryName, Integer categoryPosition, String magazineName, Integer magazinePosition,List<? extends ICategoryItem> childs) {
        row = new HashMap<>();
        row.put("id",id);
        row.put("parent",parentId);
        row.put("type",type);
        row.put("category_name",categoryName);
        row.put("category_position",categoryPosition);
        // The magazineName argument is stored under "magazine_id", which is the key getMagazineId
        // reads back.
        row.put("magazine_id",magazineName);
        row.put("magazine_position",magazinePosition);
        this.childs = childs;
    }

    public CategoryWrapper(Map<String, Object> row) {
        this.row = row;
    }

    public CategoryWrapper(Map<String, Object> row, List<? extends ICategoryItem> childs) {
        this(row);
        this.childs = childs;
    }

    @Override
    public Map<String, Object> unwrap() {
        return row;
    }

    @Override
    public long getId() {
        // Requires a Long under "id"; a null or Integer value throws at the cast.
        return (long) row.get("id");
    }

    @Override
    public Long getParentId() {
        return (Long) row.get("parent");
    }

    @Override
    public String getType() {
        return (String) row.get("type");
    }

    @Override
    public String getCategoryName() {
        return (String) row.get("category_name");
    }

    @Override
    public Integer getCategoryPosition() {
        return (Integer) row.get("category_position");
    }

    @Override
    public String getMagazineId() {
        return (String) row.get("magazine_id");
    }

    @Override
    public Integer getMagazinePosition() {
        return (Integer) row.get("magazine_position");
    }

    @Override
    public List<? extends ICategoryItem> getChilds() {
        // When childs is null a new empty list is returned but not stored, so anything added to it
        // is lost.
        return childs!=null ? childs : new ArrayList<ICategoryItem>();
    }

    @Override
    public void setChilds(List<? extends ICategoryItem> childs) {
        this.childs = childs;
    }
}
