/*
 * Checks that ClientHelper.getJS(null) returns the chart script, including toChartData, an alert
 * call and code that appends a div to the page body.
 */
package br.com.dorrenex.api.dashboard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientHelperTest {

	@Test
	public void chartScriptCarriesTheTrialBannerWithoutLicence() {
		String js = ClientHelper.getJS(null);
		assertTrue(js.contains("function toChartData(values, title)"));
		assertTrue(js.contains("alert('Vers"));
		assertTrue(js.contains("document.body.appendChild(div);"));
	}
}
