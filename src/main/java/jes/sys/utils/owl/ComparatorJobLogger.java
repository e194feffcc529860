/*
 * Sorts job log records by data date in ascending order.
 */
package jes.sys.utils.owl;

import java.util.Comparator;

import jes.sys.entity.owl.OwlJobLogger;

/**
 * 用途说明: 比较器，日志的比较
 */

public class ComparatorJobLogger implements Comparator<OwlJobLogger> {

	@Override
	public int compare(OwlJobLogger o1, OwlJobLogger o2) {

		// Plain lexicographic String comparison; a null data date on either side throws
		// NullPointerException.
		return o1.getDataDate().compareTo(o2.getDataDate());
	}
}
