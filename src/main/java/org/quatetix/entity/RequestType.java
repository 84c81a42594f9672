package org.quatetix.entity;

/**
 * Same four categories in the same order as SateLiteMenuType. Ordinals here start at 0, constants
 * there at 1.
 */
public enum RequestType {
	// 个人
	HOME,

	// 推荐
	RECOMMEND,

	// 附近
	NEARBY,

	// 最新
	NEWEST
}
