package br.com.dorrenex.api.utils.v3.sec;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Número de série desta máquina enviado ao servidor de licenças: o endereço MAC da primeira
 * interface de rede física (por nome), ou "-" quando não há nenhuma.
 */
public class Hardware {

	public static String getSerialNumber() {
		try {
			TreeMap<String, byte[]> macs = new TreeMap<String, byte[]>();
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isLoopback() && !ni.isVirtual() && mac != null && mac.length > 0) {
					macs.put(ni.getName(), mac);
				}
			}
			if (!macs.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (byte b : macs.firstEntry().getValue()) {
					sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-";
	}

}
