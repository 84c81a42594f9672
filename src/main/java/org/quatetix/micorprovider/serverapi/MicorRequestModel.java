/*
 * Request body for the version check, adding OS, package name and version code to the base
 * request; the bbscode field is static and so shared by every instance.
 */
package org.quatetix.micorprovider.serverapi;

import org.quatetix.library.json.JsonColunm;
import org.quatetix.micorprovider.web.RequestModel;

public class MicorRequestModel extends RequestModel {
	@JsonColunm(name="os")
	public int os;
	@JsonColunm(name="package")
	public String packages;
	@JsonColunm(name="versionCode")
	public Integer versionCode;
	@JsonColunm(name="bbscode")
	public static Integer bbscode;
	
	public MicorRequestModel(short actionId, byte encryptMode) {
		super(actionId, encryptMode);
	}

}
