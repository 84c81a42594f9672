/*
 * Serializable feed item. The JsonColunm annotations bind its fields to JSON keys, and instances
 * sort by dsid in descending order.
 */
package org.quatetix.entity;

import java.io.Serializable;
import java.util.List;

import org.quatetix.library.json.JsonColunm;

public class DataInfo implements Serializable, Comparable<DataInfo> {

	@JsonColunm(name = "dsid")
	public Integer dsid;

	@JsonColunm(name = "pictureList")
	public List<PictureInfo> pictureList;

	@JsonColunm(name = "isPraised")
	public Boolean ispraised;

	@JsonColunm(name = "praise")
	public Integer praise;

	@JsonColunm(name = "share")
	public Integer share;

	@JsonColunm(name = "type")
	public Integer type;

	/**
	 * Returns another.dsid minus dsid, so the larger dsid sorts first. With dsid 5 here and 9 in
	 * another, the result is 4, which puts the item with 9 ahead. Both dsid values must be
	 * non-null, or unboxing throws.
	 */
	@Override
	public int compareTo(DataInfo another) {
		return another.dsid - dsid;
	}

}
