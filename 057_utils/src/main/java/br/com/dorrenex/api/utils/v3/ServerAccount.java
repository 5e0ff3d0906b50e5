/*
 * A LicAccount backed by a license server: it posts account, system and hardware details to a
 * license endpoint, writes the returned XML under configDir, and then refreshes from it.
 * getLicense calls downloadLicense and calls refresh only after a successful download. The stored
 * file name embeds the account code, an MD5 of account code plus access token, and the system
 * code, so a changed token points at a different file.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class ServerAccount extends LicAccount {

	private static final String LICENSE_URL = "api/v1/license";
	
	private final boolean developerMode;
	
	private final String accountCode;
	private final String accessToken;
	private final String sysCode;
	private final String sysDescription;
	private final String customerIdentity;
	private final int userNumber;
	
	private final String configDir;
	private final String fileSufix;

	public ServerAccount(String configDir, String sysCode, String sysDescription, String accountCode, String accessToken, String customerIdentity, int userNumber, boolean developerMode) {
		this.configDir = configDir;
		this.accountCode = accountCode;
		this.accessToken = accessToken;
		// Computed once here and reused by every getLicFileXml call.
		this.fileSufix = StrUtils.md5String(accountCode+"_:_"+accessToken);
		this.sysCode = sysCode;
		this.sysDescription = sysDescription;
		this.customerIdentity = customerIdentity;
		this.userNumber = userNumber;
		this.developerMode = developerMode;
	}

	public String getSysCode() {
		return sysCode;
	}

	public String getSysDescription() {
		return sysDescription;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getCustomerIdentity() {
		return customerIdentity;
	}

	public int getUsersNumber() {
		return userNumber;
	}

	@Override
	protected File getLicFileXml() {
		// For example, configDir "/cfg", accountCode "A1" and sysCode "S" give
		// "/cfg/l2s-licencas-A1-<md5>-S.xml".
		String fileName = configDir+File.separator+"l2s-licencas-"+accountCode+"-"+fileSufix+"-"+sysCode+".xml";
		return new File(fileName);
	}

	@Override
	protected boolean allowDynamicLics() {
		// Returns true, so this account accepts non-permanent licenses.
		return true;
	}

	/**
	 * Overwrites any existing file with the UTF-8 bytes of the response; returns false, without
	 * rethrowing, if opening or writing fails.
	 */
	public boolean saveXml(String responseStr) {
		File licFileXml = getLicFileXml();
		try {
			FileOutputStream output = new FileOutputStream(licFileXml);
			output.write(responseStr.getBytes("UTF-8"));
			output.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean getLicense(String hwKey, String aplCode, String sysCode, String sysDescription, Date appVer) {
		if (!downloadLicense(hwKey, aplCode, sysCode, sysDescription, appVer)) {
			System.err.println("Falha ao tentar atualizar a licença: "+aplCode+" / "+sysDescription);
		} else {
			refresh();			
		}
		return true;
	}

	/**
	 * The system code and description, token, account, customer identity and user count come from
	 * this account's fields; the parameters fill only the user id, user token, license api and
	 * date, and client uid.
	 */
	public boolean downloadLicense(String uid, String aplCode, String aplDescription, String sysCode, Date sysVer) {
		String sysCode3 = getSysCode();
		String sysDescription3 = getSysDescription();
		String accountCode3 = getAccountCode();
		String accessToken3 = getAccessToken();
		String customerIdentity3 = getCustomerIdentity();
		int usersNumber3 = getUsersNumber();
		// The hardware serial is read here, independently of the uid parameter.
		String hwKey = Hardware.getSerialNumber();		
		Map<String, Object> root = new TreeMap<>();
		Map<String, Object> system = new TreeMap<>();
		system.put("code", sysCode3);
		system.put("description", sysDescription3);
		// The access token is sent only masked and as a hash, never in full.
		system.put("token", maskToken(accessToken3));
		system.put("token_hash", getAccessTokenHash(accessToken3));
		root.put("system", system);
		Map<String, Object> user = new TreeMap<>();
		user.put("id", aplCode);
		user.put("user_token", aplDescription);
		user.put("account_code", accountCode3);
		root.put("user", user);
		Map<String, Object> license = new TreeMap<>();
		license.put("api", sysCode);
		license.put("date", DateUtils.format(sysVer, "yyyy-MM-dd"));
		root.put("license", license);
		Map<String, Object> client = new TreeMap<>(); // form do cliente
		client.put("uid", uid);
		client.put("hw_serial", hwKey);
		client.put("customer_identity", customerIdentity3);
		client.put("users", usersNumber3);
		root.put("client", client);
		StringBuilder strOut = new StringBuilder();
		// sendPayload fills strOut with the response body. HTTP 200 saves that body; 304 returns
		// true without touching the file; every other code returns false.
		switch(ServerLicense.sendPayload(LICENSE_URL, root, strOut)) {
			case HttpURLConnection.HTTP_OK:
				if (saveXml(strOut.toString())) {
					// Ok, nova licença recebida!
					return true;
				} else {
					// Não conseguiu salvar a nova licença!
					return false;
				}
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				// já está atualizado!
				return true;
			case HttpURLConnection.HTTP_FORBIDDEN:
				// O token parece ser inválido!
				return false;
			case 0:
				// não conseguiu se comunicar com o servidor de licenças!
				return false;
			default:
				return false;
		}
	}

	private String maskToken(String accessToken3) {
		// Requires a token of at least 35 characters, or substring throws. It keeps characters 0
		// to 3 and 30 to 34, so a 40-character token becomes 4 + 5 + 5 = 14 characters.
		String ret = accessToken3.substring(0,4)+"*****"+accessToken3.substring(30, 35);
		return ret;
	}

	private String getAccessTokenHash(String accessToken3) {
		// For example, the MD5 hex string "AB12…" becomes "md5:ab12…".
		return "md5:"+StrUtils.md5String(accessToken3).toLowerCase();
	}
	
}
