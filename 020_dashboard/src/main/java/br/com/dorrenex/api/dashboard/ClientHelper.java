/*
 * Builds a JavaScript helper library as one string for a dashboard page and adds a demo notice
 * while no authorization is found. getJS writes fixed script text into a StringBuilder and then
 * asks isTrial whether to add the notice. isTrial checks Authorization.hasAuth for the "DASHBOARD"
 * key and stores the answer in a static flag that every request shares.
 */
package br.com.dorrenex.api.dashboard;

import br.com.dorrenex.api.utils.v3.Authorization;

import javax.servlet.http.HttpServletRequest;

public class ClientHelper {

	/**
	 * Starts true so that the first call runs the authorization check. Once a check succeeds it
	 * becomes false, and later calls skip the check.
	 */
	private static boolean _is_trial = true;

	/**
	 * Emits the helper functions in a fixed order and appends trial code last; the request
	 * argument is not read.
	 */
	public static String getJS(HttpServletRequest request) {

		StringBuilder js = new StringBuilder();
		
		js.append("// Simple but unreliable function to create string hash by Jane.Roe [t] example.com\n");
		js.append("// alert( strhash('http://www.w3schools.com/js/default.asp') ); // 6mn6tf7st333r2q4o134o58888888888\n");
		// The emitted strhash ignores any argument and returns 15 characters drawn at random from
		// 62 letters and digits, so equal inputs give different results.
		js.append("function strhash() {\n");
		js.append("\tvar text = \"\";\n");
		js.append("\tvar possible = \"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\";\n");
		js.append("\n");
		  
		js.append("\tfor (var i = 0; i < 15; i++)\n");
		js.append("\t\ttext += possible.charAt(Math.floor(Math.random() * possible.length));\n");
		js.append("\treturn text;\n");
		js.append("}\n");
		js.append("\n");
		  
		js.append("var CHART_COLORS = [\"#CFECF4\", \"#32B990\", \"#ADAEAE\", \"#EB8D5E\", \"#7DCAB1\", \"#E4E771\", \"#458CBE\",\n");
		js.append("      \"#D94A59\", \"#DF5353\", \"#286189\", \"#F8D4A9\"];\n");
		js.append("\n");
		  
		// Expects values as [label, number] pairs: [["A","3"],["B","5"]] gives labels ["A","B"],
		// data [3,5] and the first two colors. Colors cycle by index, so the twelfth item (i=11)
		// reuses color 0.
		js.append("function toChartData(values, title) {  \n"); 
		js.append("\tvar chartData = {\n");
		js.append("\t\tlabels: [],\n");
		js.append("\t\tdatasets : [\n");
		js.append("\t\t\t{\n");
		js.append("\t\t\t\tlabel: title,\n");
		js.append("\t\t\t\tdata : [],\n");
		js.append("\t\t\t\tbackgroundColor: [],\n");
		js.append("\t\t\t\thoverBackgroundColor: []\n");
		js.append("\t\t\t}\n");
		js.append("\t\t]\n");
		js.append("\t}\n");
		js.append("\n");
		js.append("\tfor(var i = 0; i < values.length; i++) {\n");
		js.append("\t\tvar item = values[i];\n");
		js.append("\t\tchartData.labels.push('' + item[0]);\n");
		js.append("\t\tchartData.datasets[0].data.push(parseFloat(item[1]));\n");
		js.append("\t\tchartData.datasets[0].backgroundColor.push(CHART_COLORS[i % CHART_COLORS.length]);\n");
		js.append("\t\tchartData.datasets[0].hoverBackgroundColor.push(CHART_COLORS[i % CHART_COLORS.length]);\n");
		js.append("\t}\n");
		js.append("\treturn chartData;\n");
		js.append("}\n");
		js.append("\n");
		// Uses pageX when it is set, and otherwise clientX plus the scroll offset; a coordinate of
		// zero is falsy, so it can fall through and return null.
		js.append("function mouseX(evt) {\n");
		js.append("    if (evt.pageX) {\n");
		js.append("        return evt.pageX;\n");
		js.append("    } else if (evt.clientX) {\n");
		js.append("       return evt.clientX + (document.documentElement.scrollLeft ?\n");
		js.append("           document.documentElement.scrollLeft :\n");
		js.append("           document.body.scrollLeft);\n");
		js.append("    } else {\n");
		js.append("        return null;\n");
		js.append("    }\n");
		js.append("}\n");
		js.append("\n");
		js.append("function mouseY(evt) {\n");
		js.append("    if (evt.pageY) {\n");
		js.append("        return evt.pageY;\n");
		js.append("    } else if (evt.clientY) {\n");
		js.append("       return evt.clientY + (document.documentElement.scrollTop ?\n");
		js.append("       document.documentElement.scrollTop :\n");
		js.append("       document.body.scrollTop);\n");
		js.append("    } else {\n");
		js.append("        return null;\n");
		js.append("    }\n");
		js.append("}");
		
		// Alerts at once, then adds an absolutely positioned grey banner after DOMContentLoaded,
		// because document.body may not exist yet.
		if(isTrial()) {

			js.append("alert('Versão de demonstração da API de DASHBOARD. Acesse HTTPS://www.vendor-site.example/ para adquirir a licença.');\n");

			js.append("window.addEventListener('DOMContentLoaded', function() {\n");

			js.append("var div = document.createElement(\"div\");\n");
			js.append("div.style.width = \"calc(90% - 150px)\";\n");
			js.append("div.style.zIndex = 999;\n");
			js.append("div.style.left = \"50px\";\n");
			js.append("div.style.height = \"40px\";\n");
			js.append("div.style.padding = \"8px\";\n");
			js.append("div.style.top = \"200px\";\n");
			js.append("div.style.position = \"absolute\";\n");
			js.append("div.style.background = \"grey\";\n");
			js.append("div.style.color = \"yellow\";\n");
			js.append("div.innerHTML = \"Versão de demonstração. Acesse: <a href=\\\"https://www.vendor-site.example/\\\" target=\\\"_NEW\\\">HTTPS://www.vendor-site.example/</a> para adquirir a licença.\";\n");
			js.append("document.body.appendChild(div);\n");

			js.append("\n});\n");
		}

		return js.toString();
	}

	private static boolean isTrial() {

		// Rechecks on every call while unauthorized, so a license added later takes effect without
		// a restart.
		if (_is_trial) {
			// MUDAR DATA TRIAL AQUI:
			_is_trial = !Authorization.hasAuth("DASHBOARD", "2023-01-10");
		}
		return _is_trial;
	}
}
