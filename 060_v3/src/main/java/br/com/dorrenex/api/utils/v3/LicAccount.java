/*
 * Base class for a license account whose license list is loaded lazily from an XML file that the
 * subclass locates. getLicencas reads that file once through AuthorizationXML and copies its list,
 * status, client id, serial, tags and dates into fields. It keeps the list cached until refresh
 * clears it. When the file is missing, it records a status message and caches a shared empty map
 * instead.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class LicAccount {

    public static final String LIC_ALL = "*";
    /**
     * This map is shared by every account that has no license file, so anything put into it would
     * show up in all of them.
     */
    protected static final Map<String, Date> EMPTY_LIC_MAP = new TreeMap<String, Date>();
    private Map<String, Date> licencas;
    private String status;
    private String lastErrorCause;
    private String cliente_id;
    private Date dh_geracao;
    private Date dt_expiracao;
    private String tags;
    private String serial;

    protected abstract File getLicFileXml();

    /**
     * Synchronized so that concurrent first calls load the file only once. A non-null list, even
     * the empty map, is returned as is until refresh sets it back to null.
     */
    public synchronized Map<String, Date> getLicencas() {
        if (licencas == null) {
            lastErrorCause = null;
            final File licFile = getLicFileXml();
            if (licFile.exists()) {
                AuthorizationXML loader = new AuthorizationXML(licFile.getAbsolutePath(), allowDynamicLics());
                licencas = loader.getLicencas();
                status = loader.getSituacao();
                cliente_id = loader.getClienteID();
                serial = loader.getSerial();
                tags = loader.getTags();
                dt_expiracao = loader.getDtExpiracao();
                dh_geracao = loader.getDhGeracao();
            } else {
                setStatus(lastErrorCause == null ? "Arquivo de licen\u00e7a n\u00e3o encontrado." : lastErrorCause);
                licencas = EMPTY_LIC_MAP;
            }
        }
        return licencas;
    }

    protected abstract boolean allowDynamicLics();

    /**
     * The base version fetches nothing and reports success. ServerAccount overrides it to download
     * and store a new license file.
     */
    public boolean getLicense(String client_version, String client_uid, String client_trust_uid, String system_version, Date expiry_date) {
        return true;
    }

    /**
     * Clears only the list. Status, dates and the other fields keep their old values until the
     * next getLicencas call reloads the file.
     */
    protected void refresh() {
        licencas = null;
    }

    public String getStatus() {
        return status;
    }

    public String getClientId() {
        return cliente_id;
    }

    public Date getDhGeracao() {
        return dh_geracao;
    }

    public Date getDtExpiracao() {
        return dt_expiracao;
    }

    public String getTags() {
        return tags;
    }

    public String getSerial() {
        return serial;
    }

    public String getXmlId() {
        final File licFile = getLicFileXml();
        // Derived from the file's absolute path plus a fixed suffix, so it changes whenever the
        // config directory or any field used in the file name changes.
        return StrUtils.md5String(licFile.getAbsolutePath() + "T");
    }

    protected void setStatus(String status) {
        this.status = status;
    }

    public String getLastErrorCause() {
        return lastErrorCause;
    }

    protected void setLastErrorCause(String lastErrorCause) {
        this.lastErrorCause = lastErrorCause;
    }
}
