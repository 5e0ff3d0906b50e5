/*
 * Picks the chat proxy implementation for a type string by asking each proxy class in turn whether
 * it accepts the type. The first match wins, so the order of the checks decides which class
 * handles a type that several accept. Some classes are built with new and others come from their
 * static get, and a type that no class accepts raises L2Exception with the type in the message.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.L2Exception;

public class ChatProxyFactory {
	public static ChatProxy get(String type, String id) throws L2Exception {
		if (WAChatAPIProxy.isCompatible(type)) {
			return new WAChatAPIProxy(id);
		} else if (WAWaboxAppProxy.isCompatible(type)) {
			return new WAWaboxAppProxy(id);
		} else if (SkypeAPIProxy.isCompatible(type)) {
			return new SkypeAPIProxy(id);
		} else if (WhatsAppOfficialAppProxy.isCompatible(type)) {
			return new WhatsAppOfficialAppProxy(id);
		} else if (WAClickATellAPIProxy.isCompatible(type)) {
			return new WAClickATellAPIProxy(id);
		} else if (WASocketProxy.isCompatible(type)) {
			// Unlike the branches that use new, these static get calls leave creating or reusing
			// the instance to the proxy class itself.
			return WASocketProxy.get(id);
		} else if (WAInfoBipProxy.isCompatible(type)) {
			return  new WAInfoBipProxy(id);
		} else if (WAWPPPluginProxy.isCompatible(type)) {
			return WAWPPPluginProxy.get(id);
		} else if (WABotMakerProxy.isCompatible(type)) {
			return WABotMakerProxy.get(id);
		} else if (WAZenviaProxy.isCompatible(type)) {
			return WAZenviaProxy.get(id);
		} else if (WATakeNetProxy.isCompatible(type)) {
			return WATakeNetProxy.get(id);
		} else if (WAMessageBirdProxy.isCompatible(type)) {
			return WAMessageBirdProxy.get(id);
		} else if (WAGupShupProxy.isCompatible(type)) {
			return WAGupShupProxy.get(id);
		} else if (EvolutionAPIProxy.isCompatible(type)) {
			return new EvolutionAPIProxy(id);
		} else if (L2APIProxy.isCompatible(type)) {
			return new L2APIProxy(id);
		} else if (WA360DialogProxy.isCompatible(type)) {
			return WA360DialogProxy.get(id);
		}else {
			throw new L2Exception("Tipo de chat não suportado: '" + type + "'.");
		}
	}
}
