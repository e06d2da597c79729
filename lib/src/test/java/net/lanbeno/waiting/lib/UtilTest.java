/*
 * Checks how Util formats device IDs, byte counts and elapsed times, and that createId keeps
 * rising.
 */
package net.lanbeno.waiting.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The formatting that the device IDs, play list sizes and times are shown with. */
class UtilTest {

	@Test
	void idsKeepHexDigitsAndXAndAreGroupedInFours() {
		// Letters are raised to upper case and the caret, dash and space are dropped.
		assertEquals("ABCD1234X", Util.regularId("ab^cd-12 34x"));
		assertEquals("ABCD-1234", Util.formId("abcd1234"));
		// Ten characters make two groups of four and a trailing pair.
		assertEquals("ABCD-1234-EF", Util.formId("abcd1234ef"));
		// Nothing is left, because g is not a hex digit.
		assertEquals("", Util.formId("^-g"));
	}

	@Test
	void sizesAreShownInPowersOf1024AndNothingForNone() {
		assertEquals("", Util.humanReadableBytes(0));
		assertEquals("1023 B", Util.humanReadableBytes(1023));
		// 1536 / 1024 = 1.5, which is shown with two decimals.
		assertEquals("1.50 KB", Util.humanReadableBytes(1536));
		assertEquals("1.00 MB", Util.humanReadableBytes(1048576));
	}

	@Test
	void idsFromTheSameMillisecondNeverRepeat() {
		long last = Util.createId();
		for (int i = 0; i < 1000; i++) {
			long id = Util.createId();
			assertTrue(id > last, id + " after " + last);
			last = id;
		}
	}

	@Test
	void millisAreShownAsMinutesSecondsAndHundredths() {
		// 125340 ms is 2 minutes, 5 seconds and 34 hundredths.
		assertEquals("02:05.34", Util.millis2String(125340));
		// A full hour stays as 60 minutes.
		assertEquals("60:00.00", Util.millis2String(3600000));
	}
}
