/*
 * Integer ids 1 to 4 for the personal, recommend, nearby and newest menu entries.
 */
package org.quatetix.entity;

public class SateLiteMenuType {
	public static final int PERSONAL = 1;
	public static final int RECOMMEND = 2;
	public static final int NEARBY = 3;
	public static final int NEWEST = 4;
}
