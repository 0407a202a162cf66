/*
 * Calls each validation strategy directly with one passing and one failing value and compares the
 * exact rejection messages, including the IP pattern's edge cases and the range messages when a
 * bound is missing.
 */
package telsavan.commons.excel.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class ValidationStrategyTest {

	/**
	 * fail throws an AssertionError, which the catch does not take, so an accepted value fails the
	 * test.
	 */
	private static void assertRejects(ValidationStrategy strategy, String value, String message) {
		try {
			strategy.validate(value);
			fail(strategy + " accepted " + value);
		} catch (TelsaVanExcelValidationException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void eachStrategyAcceptsAndRejects() throws Exception {
		new RequiredValidationStrategy().validate("x");
		assertRejects(new RequiredValidationStrategy(), "", "This is a Required information");
		new IpaddressValidationStrategy().validate("192.168.10.255");
		assertRejects(new IpaddressValidationStrategy(), "192.168.10", "Expected value is an IP Address");
		new IntegerValidationStrategy().validate("1000");
		// A whole number written with .0 counts as an Integer.
		new IntegerValidationStrategy().validate("12.0");
		assertRejects(new IntegerValidationStrategy(), "1.5", "Expected value is an Integer");
		new DoubleValidationStrategy().validate("2.5");
		assertRejects(new DoubleValidationStrategy(), "abc", "Expected value is a Decimal Fraction");
		// Bounds are inclusive: 10 passes, 10.5 fails.
		new NumberRangeValidationStrategy(1.0, 10.0).validate("10");
		assertRejects(new NumberRangeValidationStrategy(1.0, 10.0), "10.5", "Value should be between 1.0 and 10.0");
		new MaxlengthValidationStrategy(3).validate("abc");
		assertRejects(new MaxlengthValidationStrategy(3), "abcd", "Maximum characters allowed are 3");
		// Case does not matter for true and false; the message keeps its trailing space.
		new BooleanValidationStrategy().validate("TRUE");
		assertRejects(new BooleanValidationStrategy(), "yes", "Expected values are either 'true' or 'false' ");
	}

	@Test
	public void ipAddressNeedsFourPartsOf0To255() throws Exception {
		new IpaddressValidationStrategy().validate("0.0.0.0");
		// Out of range, five parts, an empty part, letters, a minus sign and null each fail the
		// same way.
		for (String value : new String[] { "256.1.1.1", "1.2.3.4.5", "1..2.3", "a.b.c.d", "1.2.3.-4", null }) {
			assertRejects(new IpaddressValidationStrategy(), value, "Expected value is an IP Address");
		}
	}

	@Test
	public void numberRangeNamesTheBoundThatIsSet() throws Exception {
		// With no bounds any number passes, but text still fails as not a decimal; a single bound
		// is named on its own.
		new NumberRangeValidationStrategy(null, null).validate("-5");
		assertRejects(new NumberRangeValidationStrategy(1.0, null), "0.5", "Value should not be less than 1.0");
		assertRejects(new NumberRangeValidationStrategy(null, 10.0), "11", "Value should not be more than 10.0");
		assertRejects(new NumberRangeValidationStrategy(null, null), "x", "Expected value is a Decimal Fraction");
	}
}
