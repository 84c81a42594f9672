/*
 * Binds each field of one posted item to its JSON key by annotation, from its id, type and
 * pictures to its praise and share counts and whether it was praised. It has no parse override of
 * its own.
 */
package org.quatetix.serverapi;

import java.util.List;

import org.quatetix.entity.PictureInfo;
import org.quatetix.library.json.JsonColunm;
import org.quatetix.library.web.HttpResponse;

public class ReleaseResponse extends HttpResponse {

	@JsonColunm(name = "code")
	Integer code;

	@JsonColunm(name = "msg")
	String msg;

	@JsonColunm(name = "data")
	String data;
	
	@JsonColunm(name = "dsid")
	public Integer dsid;

	@JsonColunm(name = "type")
	public Integer type;

	@JsonColunm(name = "pictureList")
	public List<PictureInfo> list;

	@JsonColunm(name = "praise")
	public Integer praise;

	@JsonColunm(name = "ispraised")
	public Boolean ispraised;

	@JsonColunm(name = "share")
	public Integer share;
}
