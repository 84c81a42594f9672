package org.quatetix.micorprovider.entity;

/**
 * Entity的基类
 */
public class BaseEntity {

}
