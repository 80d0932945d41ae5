/*
 * Orders catalog items newest release date first, breaking ties by ascending release rank and then
 * by ascending id.
 */
package com.selsaria.viewerplus.core.data.catalog.comparator;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Comparator;

public class ReleaseDateComparator implements Comparator<ICatalogItem> {

	
	public ReleaseDateComparator() {
		
	}
	
	
	
	@Override
	public int compare(ICatalogItem c1, ICatalogItem c2) {
		
		// Comparing c2 to c1 reverses the natural order, so a later release date sorts first.
		int compareTo = c2.getReleaseDate().compareTo(c1.getReleaseDate());
		
		if (compareTo == 0) {
			int compare2 = new Long(c1.getReleaseRank()).compareTo(new Long(c2.getReleaseRank()));
			if (compare2 != 0) {
				compareTo = compare2;
			} else {
				compareTo = c1.getId().compareTo(c2.getId());
			}
		}
		
		return compareTo;
	}

}
