/*
 * Validation annotation kept at runtime; every member has a default.
 */
package telsavan.commons.excel.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XLSValidation {
	boolean isRequired() default false;

	/**
	 * maxLength and both range bounds default to -1, since annotation members cannot be null.
	 */
	int maxLength() default -1;

	boolean isIPAddress() default false;

	String mask() default "";

	int intMinRange() default -1;

	int intMaxRange() default -1;

	boolean isDoubleField() default false;

	boolean isIntField() default false;

	boolean isBooleanField() default false;
}
