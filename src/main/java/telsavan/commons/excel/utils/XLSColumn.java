/*
 * Column annotation kept at runtime; none of its members has a default, so each use must set all
 * four.
 */
package telsavan.commons.excel.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface XLSColumn {

	int position();

	String columnName();

	boolean isProtected();

	boolean isHidden();
}
