/*
 * Checks the StrUtils padding rules, the DateUtils day differences, and the JsonUtils writer and
 * reader, each with literal inputs and expected outputs.
 */
package br.com.dorrenex.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The text, date and JSON rules that file layouts, due dates and agent answers rest on. */
public class UtilsRulesTest {

	@Test
	public void padding() {
		// Left padding with a one-character fill up to the length: 123 to 8 gives five zeros and
		// then 123.
		assertEquals("00000123", StrUtils.concatLeft("123", 8, "0"));
		// A longer input is cut to the length, keeping its leftmost characters: nine digits cut to
		// four give 1234.
		assertEquals("1234", StrUtils.concatLeft("123456789", 4, "0"));
		assertEquals("ITEM....", StrUtils.concatRight("ITEM", ".", 8));
		// A null text is padded as if it were empty, giving six spaces.
		assertEquals("      ", StrUtils.concatRight(null, " ", 6));
		// A two-character fill that cannot make up the length exactly yields an empty string, not
		// a padded one.
		assertEquals("", StrUtils.concatLeft("1", 3, "ab"));
	}

	@Test
	public void differenceDaysCountsCalendarDays() {
		// boleto due-date factor: 1997-10-07 is day 0
		assertEquals(10000, DateUtils.getDifferenceDays(DateUtils.toDate("1997-10-07", "yyyy-MM-dd"), DateUtils.toDate("2025-02-22", "yyyy-MM-dd")));
		assertEquals(-3, DateUtils.getDifferenceDays(DateUtils.toDate("2025-03-01", "yyyy-MM-dd"), DateUtils.toDate("2025-02-26", "yyyy-MM-dd")));
		// Two instants two minutes apart across midnight count as one day, so the difference is in
		// calendar days, not 24-hour spans.
		assertEquals(1, DateUtils.getDifferenceDays(DateUtils.getDate("2025-02-21 23:59:00"), DateUtils.getDate("2025-02-22 00:01:00")));
	}

	@Test
	public void jsonEscapingAndNumbers() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("texto", "a\"b\\c\nd");
		m.put("valor", new BigDecimal("10.50"));
		// BigDecimal keeps its scale, so 10.50 stays 10.50. Entries are separated by a comma and a
		// space, and quote, backslash and newline are escaped.
		assertEquals("{\"texto\": \"a\\\"b\\\\c\\nd\", \"valor\": 10.50}", JsonUtils.toJson(m));
		assertEquals("[\"a\\u00e7\"]", JsonUtils.toJson(new String[] { "a\u00e7" }, true));

		Map<String, Object> back = new TreeMap<>();
		assertTrue(JsonUtils.jsonToMap(JsonUtils.toJson(m), back));
		assertEquals("a\"b\\c\nd", back.get("texto"));
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void jsonToMapIgnoreCaseAndErrors() {
		Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		assertTrue(JsonUtils.jsonToMap("{\"NFe\": {\"Url\": \"https://x\"}, \"n\": 2}", m, true));
		assertEquals("https://x", ((Map) m.get("nfe")).get("URL"));
		// Integers come back as Long. With the third argument true, nested keys are matched
		// regardless of case.
		assertEquals(2L, m.get("N"));

		Map<String, Object> bad = new TreeMap<>();
		assertFalse(JsonUtils.jsonToMap("[1, 2]", bad));
		// A top-level array is refused and leaves the map empty. Truncated text is also refused,
		// but its raw text is stored under _JSON.
		assertTrue(bad.isEmpty());
		assertFalse(JsonUtils.jsonToMap("{\"a\": ", bad));
		assertEquals("{\"a\": ", bad.get("_JSON"));
	}
}
