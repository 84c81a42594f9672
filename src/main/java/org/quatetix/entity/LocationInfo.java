/*
 * Plain bean for one place: a display name and a latitude/longitude pair, read and written only
 * through its getters and setters.
 */
package org.quatetix.entity;

/**
 * One place row: its display name and bd09 coordinates.
 */
public class LocationInfo {

	private double latitude;

	private double longitude;

	private String site;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}
}
