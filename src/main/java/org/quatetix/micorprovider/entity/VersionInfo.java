/*
 * Holds the version details returned for an app as public fields, each annotated field bound to
 * the JSON key named in its @JsonColunm.
 */
package org.quatetix.micorprovider.entity;

import java.io.Serializable;

import org.quatetix.library.json.JsonColunm;

public class VersionInfo extends BaseEntity implements Serializable {
	@JsonColunm(name="id")
	public Integer id;
	@JsonColunm(name="os")
	public Integer os;
	@JsonColunm(name="name")
	public String name;
	/**
	 * The JSON key is "package" but the field is named packages, because package is a Java
	 * keyword.
	 */
	@JsonColunm(name="package")
	public String packages;
	@JsonColunm(name="versionCode")
	public Integer versionCode;
	@JsonColunm(name="versionName")
	public String versionName;
	@JsonColunm(name="updateTime")
	public String updateTime;
	@JsonColunm(name="forceUpdate")
	public Integer forceUpdate;
	@JsonColunm(name="appdesc")
	public String appdesc;
	@JsonColunm(name="iconurl")
	public String iconurl;
	@JsonColunm(name="rsurl")
	public String rsurl;

	public String filepath;
	public int errorCode;
}
