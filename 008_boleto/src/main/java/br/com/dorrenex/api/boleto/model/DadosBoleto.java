/*
 * Holds the data of one boleto in a single sorted map of named fields and derives from it the
 * values that bank-specific code needs. The constructor copies the caller's map. It joins the
 * payer's street, number and complement into one address line, and it turns a PIX_QRCODE entry
 * into a logo image. Typed getters and setters all read and write that one map, so a value set by
 * one method is the value the others see; getters convert stored objects to text, numbers, dates
 * or streams on demand. Helpers compute the due-date factor, the zero-padded amount, mod-10 check
 * digits, and Interleaved 2 of 5 and QR images. getResposta gathers the barcode, digitable line
 * and nosso número fields, which exist only once the matching setters have run.
 */
package br.com.dorrenex.api.boleto.model;

import io.nayuki.qrcodegen.QrCode;
import br.com.dorrenex.api.boleto.utils.ModUtil;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.NumberFormatter;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class DadosBoleto {

    public static final int BANCO_DO_BRASIL = 1;
    public static final int BANCO_DO_NORDESTE = 4;
    public static final int BANESTES = 21;
    public static final int SANTANDER = 33;
    public static final int BANESE = 47;
    public static final int CAIXA_ECONOMICA = 104;
    public static final int NOSSACAIXA = 151;
    public static final int BRADESCO = 237;
    public static final int ITAU = 341;
    public static final int BANCO_REAL = 356;
    public static final int HSBC = 399;
    public static final int UNIBANCO = 409;
    public static final int SICREDI = 748;
    public static final int BANCOOB = 756;
    /**
     * Backing store for every field, keyed by upper-case names such as "NOSSO_NUMERO". Values may
     * be strings, numbers, dates, byte arrays, images or streams, and each getter converts on
     * read.
     */
    private Map<String, Object> valores = new TreeMap<>();

    public DadosBoleto(Map<String, Object> map) {
        this.valores.putAll(map);
        // The address is rebuilt in place under the same key, so reading PAGADOR_LOGRADOURO later
        // gives, for example, "Rua A, 12, apto 3" instead of the bare street. Number and
        // complement are appended only when non-empty.
        String endereco = getString("PAGADOR_LOGRADOURO");
        if (!StrUtils.isNullOrEmpty(getString("PAGADOR_NUMERO"))) {
            endereco += ", " + getString("PAGADOR_NUMERO");
        }
        if (!StrUtils.isNullOrEmpty(getString("PAGADOR_COMPLEMENTO"))) {
            endereco += ", " + getString("PAGADOR_COMPLEMENTO");
        }
        this.valores.put("PAGADOR_LOGRADOURO", endereco);

        // Whatever PIX_QRCODE holds, any result is stored as BENEFICIARIO_LOGOMARCA, replacing a
        // logo passed in the map. Raw bytes go in unchanged, and strings become a BufferedImage.
        if (map.containsKey("PIX_QRCODE")) {
            Object pix = map.get("PIX_QRCODE");
            if (pix instanceof byte[]) {
                this.valores.put("BENEFICIARIO_LOGOMARCA", pix);
            }
            if (pix instanceof String) {
                String pixStr = (String) pix;
                // A string carrying the PIX payload marker in either case is encoded as a new QR
                // image 250 pixels wide by the numbers below. Any other string is taken as a
                // Base64 image.
                if (pixStr.contains("BR.GOV.BCB.PIX") || pixStr.contains("br.gov.bcb.pix")) {
                    try {
                        byte[] qrcodeBuffer = buildQRCode(pixStr, 250, "jpg", 100);
                        BufferedImage bImageFromConvert = ImageIO.read(new ByteArrayInputStream(qrcodeBuffer));
                        this.valores.put("BENEFICIARIO_LOGOMARCA", bImageFromConvert);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (pixStr.contains(";base64,")) {
                        // Strips a data-URI prefix such as "data:image/png;base64,", where 8 is
                        // the length of ";base64,", leaving only the Base64 text.
                        pixStr = pixStr.substring(pixStr.indexOf(";base64,") + 8);
                    }
                    try {
                        byte[] imageBytes = Base64.decode(pixStr);
                        BufferedImage bImageFromConvert = ImageIO.read(new ByteArrayInputStream(imageBytes));
                        // ImageIO.read returns null for bytes it cannot recognise as an image, and
                        // in that case the existing logo is kept.
                        if (bImageFromConvert != null) {
                            this.valores.put("BENEFICIARIO_LOGOMARCA", bImageFromConvert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public long getFatorVencimento() throws L2Exception {
        // Calendar months are zero-based, so 9 is October. Dividing the millisecond value by
        // 86,400,000 with integer division turns it into a whole day count.
        GregorianCalendar dataBase = new GregorianCalendar(1997, 9, 7);
        long diasDataBase = dataBase.getTimeInMillis() / 86400000;
        return getFatorVencimento(diasDataBase);
    }

    private long getFatorVencimento(long diasDataBase) throws L2Exception {
        if (getDataVencimento() == null) {
            throw new L2Exception(String.format("A data de vencimento é inválida: '%s'.", getString("DATA_VENCIMENTO")));
        }
        // Formatting to dd/MM/yyyy and rebuilding the calendar drops the time of day, so the due
        // date is counted from midnight like the base date.
        String strDataVencimento = DateUtils.format(getDataVencimento(), "dd/MM/yyyy");
        String[] part = strDataVencimento.split("/");
        if (part.length != 3) {
            throw new L2Exception(String.format("Data de vencimento inválida: '%s'.", strDataVencimento));
        }
        String dia = part[0];
        String mes = part[1];
        String ano = part[2];
        GregorianCalendar vencimento = new GregorianCalendar(Integer.parseInt(ano), Integer.parseInt(mes) - 1, Integer.parseInt(dia));
        long diferenca = (vencimento.getTimeInMillis() / 86400000) - diasDataBase;
        // Factors past 9999 restart at 1000. For example, 10000 becomes 10000 - 9999 + 999 = 1000,
        // and 10005 becomes 1005.
        if (diferenca > 9999) {
            diferenca = diferenca - 9999 + 999;
        }
        return diferenca;
    }

    public Date getDataVencimento() {
        return this.getDate("DATA_VENCIMENTO");
    }

    public String getAgencia() {
        return this.getString("AGENCIA_NUMERO");
    }

    private void setObject(String key, InputStream obj) {
        this.valores.put(key, obj);
    }

    private void setString(String key, String value) {
        this.valores.put(key, value);
    }

    private void setDate(String key, Object obj) {
        this.valores.put(key, DateUtils.getDate(obj));
    }

    public void setAgencia(String agencia) {
        // Only a 3-character agency gets one leading zero, so "123" becomes "0123". Other lengths
        // are stored as given, and a null argument throws.
        if (agencia.length() == 3) {
            agencia = "0" + agencia;
        }
        this.valores.put("AGENCIA_NUMERO", agencia);
    }

    public String getCarteira() {
        return this.getString("CARTEIRA");
    }

    public void setCarteira(String carteira) {
        this.setString("CARTEIRA", carteira);
    }

    public String getTipoCobranca() {
        return this.getString("TIPO_COBRANCA");
    }

    public void setTipoCobranca(String tipoCobranca) {
        this.setString("TIPO_COBRANCA", tipoCobranca);
    }

    public String getNossoNumero() {
        return this.getString("NOSSO_NUMERO");
    }

    /**
     * Fits nossoNumero to exactly size characters. "123" with size 8 becomes "00000123", and
     * "123456789" with size 5 keeps the rightmost digits, "56789". The zero source holds 40
     * characters, so padding by more than 40 throws.
     */
    public void setNossoNumero(String nossoNumero, int size) {
        String zeros = "0000000000000000000000000000000000000000";
        int numZeros = size - nossoNumero.length();
        if (numZeros < 0) {
            this.setString("NOSSO_NUMERO", nossoNumero.substring(nossoNumero.length() - size, nossoNumero.length()));
        } else {
            this.setString("NOSSO_NUMERO", zeros.substring(0, numZeros) + nossoNumero);
        }
    }

    public void setNossoNumero(String nossoNumero) {
        this.setString("NOSSO_NUMERO", nossoNumero);
    }

    public Double getValorBoleto() {
        return this.getDouble("VALOR_BOLETO");
    }

    /**
     * Produces the amount in cents as a zero-padded digit string. 150.5 formats to "150.50", loses
     * its separators to become "15050", and is padded to "0000015050". Removing both ',' and '.'
     * works whichever symbols the default locale uses. A formatting failure leaves "", which pads
     * to ten zeros, and results of 11 or more digits are returned unpadded.
     */
    public String getValorTitulo() {
        String zeros = "0000000000";
        DefaultFormatter formatter = new NumberFormatter(new DecimalFormat("#,##0.00"));
        String retorno = "";
        try {
            retorno = formatter.valueToString(getValorBoleto());
        } catch (Exception ignore) {
        }

        retorno = retorno.replace(",", "");
        retorno = retorno.replace(".", "");

        if (retorno.length() < 11) {
            retorno = zeros.substring(0, zeros.length() - retorno.length()) + retorno;
        }

        return retorno;
    }

    /**
     * Mod-10 check digit with weights read from left to right. The first weight is pesoInicial, and
     * weights then alternate between 2 and 1. A product of 10 or more counts as the sum of its
     * digits, so 14 counts as 5. For "123" with pesoInicial=2: 2+2+6=10, so the digit is 0 and the
     * result is "1230". A non-digit throws with its position.
     */
    public String getDigitoCampo(String campo, int pesoInicial) throws Exception {
        int mult = pesoInicial;
        int digito = 0;
        int soma = 0;
        for (int f = 0; f < campo.length(); f++) {
            try {
                digito = (Integer.parseInt(campo.substring(f, 1 + f)) * mult);
            } catch (Exception e) {
                throw new Exception("Erro ao obter o digito " + f + " do texto " + campo);
            }
            if (digito >= 10) {
                digito = (Integer.parseInt(String.valueOf(digito).substring(0, 1)) + Integer.parseInt(String.valueOf(digito).substring(1)));
            }
            soma += digito;
            // Alternates the weight: (2 % 2) + 1 = 1 and (1 % 2) + 1 = 2.
            mult = (mult % 2) + 1;
        }
        digito = 10 - soma % 10;
        if (digito == 10) {
            digito = 0;
        }
        return campo + String.valueOf(digito);
    }

    /**
     * Mod-10 check digit read from right to left, starting with weight 2 on the last digit. For
     * "12": 2*2=4 and 1*1=1 give 5, then 10-5=5, so the result is "125". Unlike the overload
     * above, a non-digit throws NumberFormatException unwrapped. An empty string sums to 0 and
     * returns "0".
     */
    public String getDigitoCampo(String campo) {
        int mult = 2;
        int digito = 0;
        int soma = 0;
        for (int f = campo.length(); f > 0; f--) {
            digito = (Integer.parseInt(campo.substring(f - 1, f)) * mult);
            if (digito >= 10) {
                digito = (Integer.parseInt(String.valueOf(digito).substring(0, 1)) + Integer.parseInt(String.valueOf(digito).substring(1)));
            }
            soma += digito;
            mult = (mult % 2) + 1;
        }
        digito = 10 - soma % 10;
        if (digito == 10) {
            digito = 0;
        }
        return campo + String.valueOf(digito);
    }

    /**
     * Left-pads texto with zeros to tamanho characters, so "45" with 5 becomes "00045". tamanho
     * must be between texto's length and 39 more than it, or substring throws.
     */
    public String completaZerosEsquerda(String texto, int tamanho) {
        String zeros = "000000000000000000000000000000000000000";
        long numZeros = tamanho - texto.length();
        return zeros.substring(0, Integer.parseInt(String.valueOf(numZeros))) + texto;
    }

    public String getDvCodigoFornecidoAgencia() {
        // A stored check digit takes priority. Otherwise one is derived from the agency-supplied
        // code through ModUtil.getMod11 with arguments 9 and 2.
        String dv = getString("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA_DV");
        if (StrUtils.isNullOrEmpty(dv)) {
            dv = String.valueOf(ModUtil.getMod11(getString("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA"), 9, 2));
        }
        return dv;
    }

    public void setCampoLivre(String campoLivre) {
        this.setString("CAMPO_LIVRE", campoLivre);
    }

    public String getCampoLivre() {
        return this.getString("CAMPO_LIVRE");
    }

    /**
     * Dispatch uses exact class equality, so a subtype such as java.sql.Date or FileInputStream is
     * not matched and gets the raw stored object.
     */
    public Object get(String key, Class<?> type) {
        if (Date.class.equals(type)) {
            return getDate(key);
        } else if (Double.class.equals(type)) {
            return getDouble(key);
        } else if (String.class.equals(type)) {
            return getString(key);
        } else if (InputStream.class.equals(type)) {
            return getInputStream(key);
        }
        return valores.get(key);
    }

    private InputStream getInputStream(String key) {
        Object obj = this.valores.get(key);
        if (obj != null) {
            // A stored stream is returned as the same instance, so once a caller reads it a second
            // call gets an exhausted stream.
            if (obj instanceof InputStream) {
                return (InputStream) obj;
            } else if (obj instanceof String) {
                // A string is treated as a file path, and each call opens a new FileInputStream
                // that the caller must close. A missing file, or any other stored type, yields
                // null.
                String imagePath = (String) obj;
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    try {
                        return new FileInputStream(imageFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    private Date getDate(String key) {
        return DateUtils.getDate(this.valores.get(key));
    }

    /**
     * Returns the first non-empty value among the keys in order. If every key is null or empty,
     * the last key's value is returned, which may be "" or null.
     */
    private String getString(String[] arr) {
        String retorno = null;
        for (String key : arr) {
            retorno = getString(key);
            if (!StrUtils.isNullOrEmpty(retorno)) {
                return retorno;
            }
        }
        return retorno;
    }

    private String getString(String key) {
        Object obj = this.valores.get(key);
        if (obj == null) {
            return null;
        }
        // String.valueOf means any stored object is turned into its toString text, for example a
        // Date or a byte array.
        return String.valueOf(obj);
    }

    private Double getDouble(String key) {
        Object obj = this.valores.get(key);
        // A missing value counts as 0, not null. Text is parsed with Double.parseDouble, so
        // "1234.56" works but "1.234,56" throws NumberFormatException.
        if (obj == null) {
            return 0d;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return Double.parseDouble(String.valueOf(obj));
    }

    public String getContaCorrente() {
        return this.getString("CONTA_CORRENTE_NUMERO");
    }

    public String getDvConvenioNumero() {
        return this.getString("CARTEIRA_CONVENIO_DV");
    }

    public String getConvenioNumero() {
        // Key order sets the priority: CARTEIRA_CONVENIO wins over CONVENIO_NUMERO, then
        // NUMERO_CONVENIO, then BENEFICIARIO_COD_CLIENTE.
        return this.getString(new String[]{"CARTEIRA_CONVENIO", "CONVENIO_NUMERO", "NUMERO_CONVENIO", "BENEFICIARIO_COD_CLIENTE"});
    }

    public String getNossoNumeroCompleto() {
        return this.getString("NOSSO_NUMERO_COMPLETO");
    }

    /**
     * Each entry is null until the matching setter (setCodigoBarras, setLinhaDigitavel,
     * setCampoLivre and the nosso número setters) has stored it.
     */
    public Map<String, String> getResposta() {
        Map<String, String> resposta = new TreeMap<String, String>();
        resposta.put("CODIGO_BARRAS", getCodigoBarras());
        resposta.put("LINHA_DIGITAVEL", getLinhaDigitavel());
        resposta.put("CAMPO_LIVRE", getCampoLivre());
        resposta.put("NOSSO_NUMERO_COMPLETO", getNossoNumeroCompleto());
        resposta.put("NOSSO_NUMERO", getNossoNumero());
        resposta.put("NOSSO_NUMERO_DV", getNossoNumeroDv());
        return resposta;
    }

    public String getNossoNumeroDv() {
        return this.getString("NOSSO_NUMERO_DV");
    }

    private String getLinhaDigitavel() {
        return this.getString("LINHA_DIGITAVEL");
    }

    private String getCodigoBarras() {
        return this.getString("CODIGO_BARRAS");
    }

    public void setLinhaDigitavel(String linhaDigitavel) {
        this.setString("LINHA_DIGITAVEL", linhaDigitavel);
    }

    public String getMoeda() {
        String moeda = getString("MOEDA");
        if (StrUtils.isNullOrEmpty(moeda)) {
            return "9";
        }
        // A missing, empty or "R$" currency gives "9". Any other value keeps only its digits.
        return "R$".equalsIgnoreCase(moeda) ? "9" : StrUtils.somenteNumeros(moeda);
    }

    public String getCodigoOperacao() {
        return this.getString("CODIGO_OPERACAO");
    }

    public String getCodigoFornecidoAgencia() {
        return this.getString("BENEFICIARIO_CODIGO_FORNECIDO_AGENCIA");
    }

    public String getCarteiraConvenioDv() {
        String dv = getString("CARTEIRA_CONVENIO_DV");
        if (StrUtils.isNullOrEmpty(dv)) {
            // Uses the same fallback as getDvCodigoFornecidoAgencia, but based on
            // CARTEIRA_CONVENIO.
            dv = String.valueOf(ModUtil.getMod11(getString("CARTEIRA_CONVENIO"), 9, 2));
        }
        return dv;
    }

    public String getCarteiraConvenio() {
        return this.getString("CARTEIRA_CONVENIO");
    }

    public String getCodCliente() {
        return this.getString(new String[]{"BENEFICIARIO_CODIGO", "BENEFICIARIO_COD_CLIENTE"});
    }

    public void setCodigoBarras(String codigoBarras) {
        this.setString("CODIGO_BARRAS", codigoBarras);
        try {
            // The image is generated each time the barcode text is set, and it is stored as a
            // stream under CODIGO_BARRAS_IMAGEM. If generation throws IOException, the error is
            // printed and the image is not replaced.
            this.valores.put("CODIGO_BARRAS_IMAGEM", new ByteArrayInputStream(getBarCodeImage(codigoBarras, 25, "image/png")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getDvAgencia() {
        return this.getString("AGENCIA_DV");
    }

    public String getDvContaCorrente() {
        return this.getString("CONTA_CORRENTE_DV");
    }

    public void setContaCorrente(String contaCorrente) {
        this.setString("CONTA_CORRENTE_NUMERO", contaCorrente);
    }

    public String getBanco() {
        return this.getString("BANCO");
    }

    /**
     * Renders the digits as an Interleaved 2 of 5 barcode at 600 dpi in one-bit black and white.
     * It has no quiet zone and no human-readable text, so only the bars appear. The tipo MIME
     * string picks the output format, such as "image/png".
     */
    public static byte[] getBarCodeImage(String codigodeBarras, int altura, String tipo) throws IOException {
        Interleaved2Of5Bean barCode = new Interleaved2Of5Bean();
        int dpi = 600;
        barCode.setHeight(altura);
        barCode.doQuietZone(false);
        barCode.setMsgPosition(HumanReadablePlacement.HRP_NONE);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            BitmapCanvasProvider canvas =
                    new BitmapCanvasProvider(
                            os, tipo, dpi,
                            BufferedImage.TYPE_BYTE_BINARY, false, 0);

            barCode.generateBarcode(canvas, codigodeBarras);
            // finish must run before reading the bytes, since it is what writes the bitmap into
            // os.
            canvas.finish();
            return os.toByteArray();
        } finally {
            os.close();
        }
    }

    public String getTextoInstrucoes() {
        return "Instruções (Texto de responsabilidade do beneficiário)";
    }

    public String getTextoFichaCompensacao() {
        return "Autentica\u00e7\u00e3o Mec\u00e2nica / FICHA DE COMPENSA\u00c7\u00c3O";
    }

    public void setNossoNumeroCompleto(String nossoNumeroCompleto) {
        this.setString("NOSSO_NUMERO_COMPLETO", nossoNumeroCompleto);
    }

    public void setNossoNumeroDv(String nossoNumeroDv) {
        this.setString("NOSSO_NUMERO_DV", nossoNumeroDv);
    }

    public void setBancoNumero(String bancoNumero) {
        this.setString("BANCO_NUMERO", bancoNumero);
    }

    public String getAceite() {
        return this.getString("DOCUMENTO_ACEITE");
    }

    public void setAceite(String aceite) {
        this.setString("DOCUMENTO_ACEITE", aceite);
    }

    public String getIOS() {
        String ios = getString("IOS");
        // An absent or empty IOS value defaults to "0".
        if (ios == null || "".equals(ios)) {
            return "0";
        }
        return ios;
    }

    public void setBancoLogomarca(InputStream inputStream) {
        this.setObject("BANCO_LOGOMARCA", inputStream);
    }

    public void setAgenciaCodCedenteFormatado(String agenciaCodCedenteFormatado) {
        this.setString("AGENCIA_CODIGO_CEDENTE_FORMATADO", agenciaCodCedenteFormatado);
    }

    public void setCarteiraModalidade(String carteiraModalidade) {
        this.setString("CARTEIRA_MODALIDADE", carteiraModalidade);
    }

    public String getCarteiraModalidade() {
        return this.getString("CARTEIRA_MODALIDADE");
    }

    public String getContaCorrenteDv() {
        return this.getString("CONTA_CORRENTE_DV");
    }

    public void setCarteiraFormatada(String carteiraFormatada) {
        this.setString("CARTEIRA_FORMATADA", carteiraFormatada);
    }

    public String getCarteiraFormatada() {
        return this.getString("CARTEIRA_FORMATADA");
    }

    public void setConvenioNumero(String convenioNumero) {
        this.setString("CONVENIO_NUMERO", convenioNumero);
    }

    private static final byte[] buildQRCode(final String texto,
                                            final int size,
                                            final String fileFormat,
                                            final int quality) {
        try {
            // A quality above 75 selects high error correction, and anything else selects medium.
            QrCode qr = QrCode.encodeText(texto, quality > 75 ? QrCode.Ecc.HIGH : QrCode.Ecc.MEDIUM);
            // Pixels per QR module are size / 65 with a minimum of 1, so 250 gives 3, plus a
            // border of 4 modules.
            BufferedImage img = qr.toImage(Math.max(1, size / 65), 4);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            ImageIO.write(img, fileFormat, result);
            return result.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null instead of throwing, so callers must handle a null buffer.
            return null;
        }
    }

    public void setDvContaCorrente(String dv) {
        this.valores.put("CONTA_CORRENTE_DV", dv);

    }


}
