/*
 * Orders sections by ascending first page number, so sorting the index with it puts the sections
 * in page order.
 */
package com.selsaria.viewerplus.application.multi_index;

import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.Comparator;

public class SectionPageComparator implements Comparator<ISection> {

    @Override
    public int compare(ISection s1, ISection s2) {
        return Integer.valueOf(s1.getFirstPage()).compareTo(s2.getFirstPage());
    }
}
