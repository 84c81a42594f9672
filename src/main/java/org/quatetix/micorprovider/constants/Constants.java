/*
 * Declares an empty public class with no fields or methods.
 */
package org.quatetix.micorprovider.constants;

public class Constants {
}
