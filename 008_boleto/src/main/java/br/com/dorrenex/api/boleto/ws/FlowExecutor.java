/*
 * Runs an external flow, named by a string, with a list of arguments.
 */
package br.com.dorrenex.api.boleto.ws;

import java.util.List;

public interface FlowExecutor  {

	public abstract Object execute(String clasFlowName, List<Object> params);

}
