package stubs.host;

/*
 * STAND-IN: the host platform's flows. The host hands a FlowExecutor to
 * boleto.ws.MakerProxy.l2sBoletoWSinit so a bank class can run a named flow (e.g. WsSicoobV1
 * passes its new tokens to FLUXO_ATUALIZACAO_DADOS to be kept). This one records each call:
 *   f = stubs.host.FlowRecorder.create
 *   br.com.dorrenex.api.boleto.ws.MakerProxy.l2sBoletoWSinit ["756", false, {...}, "$f"]
 *   stubs.host.FlowRecorder.recorded ["$f"]     → [{"FLUXO": name, "PARAMETROS": [...]}, ...]
 */

import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.utils.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowRecorder implements FlowExecutor {

	private final List<Map<String, Object>> calls = new ArrayList<>();

	public static FlowRecorder create() {
		return new FlowRecorder();
	}

	public static List<Map<String, Object>> recorded(Object recorder) {
		return ((FlowRecorder) recorder).calls;
	}

	@Override
	public synchronized Object execute(String clasFlowName, List<Object> params) {
		Map<String, Object> call = new LinkedHashMap<>();
		call.put("FLUXO", clasFlowName);
		call.put("PARAMETROS", new ArrayList<>(params));
		calls.add(call);
		System.err.println("[flow] " + clasFlowName + " " + JsonUtils.toJson(params));
		return Boolean.TRUE;
	}
}
