/*
 * Serializable picture record. The JsonColunm annotations bind its fields to JSON keys: an id, a
 * rank, a modify time, x/y pairs for nickname, avatar, time, site and label, a longitude and
 * latitude, and text fields. fillMap flattens part of the record into bracketed keys in a request
 * parameter map.
 */
package org.quatetix.entity;

import java.io.Serializable;
import java.util.Map;

import org.quatetix.library.json.JsonColunm;

public class PictureInfo implements Serializable {
	/**
	 * 图片ID
	 */
	@JsonColunm(name = "pid")
	public Integer pid;
	
	/**
	 * 最后修改时间
	 */
	@JsonColunm(name = "modifytime")
	public Long modifytime;
	
	/**
	 * 图片在所有图片中的排名
	 */
	@JsonColunm(name = "rank")
	public Integer rank;

	/**
	 * This field and the other double fields are primitives, so unlike pid, rank and modifytime
	 * they can never be null.
	 */
	@JsonColunm(name = "xnickname")
	public double xnickname;

	@JsonColunm(name = "ynickname")
	public double ynickname;
	
	@JsonColunm(name = "xavatar")
	public double xavatar;
	
	@JsonColunm(name = "yavatar")
	public double yavatar;
	
	@JsonColunm(name = "xtime")
	public double xtime;
	
	@JsonColunm(name = "ytime")
	public double ytime;
	
	@JsonColunm(name = "avatar")
	public String avatar;
	
	@JsonColunm(name = "longitude")
	public double longitude;
	
	@JsonColunm(name = "latitude")
	public double latitude;
	
	@JsonColunm(name = "site")
	public String site;
	
	@JsonColunm(name = "xsite")
	public double xsite;
	
	@JsonColunm(name = "ysite")
	public double ysite;

	@JsonColunm(name = "xlabel")
	public double xlabel;
	
	@JsonColunm(name = "ylabel")
	public double ylabel;
	
	@JsonColunm(name = "content")
	public String content;
	
	
	@JsonColunm(name = "nickname")
	public String nickname;
	
	@JsonColunm(name = "path")
	public String path;
	
	
	
	/**
	 * Adds 16 entries, each keyed as str[i][field]. For example, str "pic" with i 1 gives keys
	 * such as "pic[1][rank]" and "pic[1][xsite]". The fields modifytime, avatar, nickname and path
	 * are not written. Null Integer or String fields are put as null values. Keys that already
	 * exist in param are overwritten by put.
	 */
	public void fillMap(Map<String, Object> param,String str,int i){
		param.put(str+ "["+i+"][rank]", rank);
		param.put(str+ "["+i+"][pid]", pid);
		param.put(str+ "["+i+"][xnickname]", xnickname);
		param.put(str+ "["+i+"][ynickname]", ynickname);
		param.put(str+ "["+i+"][xavatar]", xavatar);
		param.put(str+ "["+i+"][yavatar]", yavatar);
		param.put(str+ "["+i+"][xtime]", xtime);
		param.put(str+ "["+i+"][ytime]", ytime);
		param.put(str+ "["+i+"][longitude]", longitude);
		param.put(str+ "["+i+"][latitude]", latitude);
		param.put(str+ "["+i+"][site]", site);
		param.put(str+ "["+i+"][xsite]", xsite);
		param.put(str+ "["+i+"][ysite]", ysite);
		param.put(str+ "["+i+"][xlabel]", xlabel);
		param.put(str+ "["+i+"][ylabel]", ylabel);
		param.put(str+ "["+i+"][content]", content);
		
	}
}
