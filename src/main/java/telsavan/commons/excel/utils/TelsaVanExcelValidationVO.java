/*
 * Mutable holder for one column's validation rules, with the same members as the XLSValidation
 * annotation. Maximum length and the range bounds are boxed Integers, so here they can stay null,
 * while the annotation uses -1 as its default.
 */
package telsavan.commons.excel.utils;

public class TelsaVanExcelValidationVO {
	private boolean isRequired;
	/**
	 * Null unless set; unboxing it while it is null throws NullPointerException.
	 */
	private Integer maxLength;
	private boolean isIPAddress;
	private String mask;
	/**
	 * Both range bounds are Integer, whereas NumberRangeValidationStrategy compares against Double
	 * bounds.
	 */
	private Integer intMinRange;
	private Integer intMaxRange;
	/**
	 * The three type flags are separate booleans, and nothing here stops more than one of them
	 * being true.
	 */
	private boolean isDoubleField;
	private boolean isIntField;
	private boolean isBooleanField;

	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public boolean isIPAddress() {
		return isIPAddress;
	}

	public void setIPAddress(boolean isIPAddress) {
		this.isIPAddress = isIPAddress;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public Integer getIntMinRange() {
		return intMinRange;
	}

	public void setIntMinRange(Integer intMinRange) {
		this.intMinRange = intMinRange;
	}

	public Integer getIntMaxRange() {
		return intMaxRange;
	}

	public void setIntMaxRange(Integer intMaxRange) {
		this.intMaxRange = intMaxRange;
	}

	public boolean isDoubleField() {
		return isDoubleField;
	}

	public void setDoubleField(boolean isDoubleField) {
		this.isDoubleField = isDoubleField;
	}

	public boolean isIntField() {
		return isIntField;
	}

	public void setIntField(boolean isIntField) {
		this.isIntField = isIntField;
	}

	public boolean isBooleanField() {
		return isBooleanField;
	}

	public void setBooleanField(boolean isBooleanField) {
		this.isBooleanField = isBooleanField;
	}
}
