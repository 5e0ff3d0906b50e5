/*
 * Prints an NFC-e consumer receipt from a parsed NF-e XML document on a DirectPrinterInterface.
 * execute chooses a compact or a full layout from the optional extras map. Each layout calls its
 * section methods in a fixed order, and most sections can be replaced by a text taken from extras.
 * All text goes through printLine. When the printer can align, printLine passes size and alignment
 * on to it; when it cannot, printLine splits, wraps and pads lines itself using the subclass's
 * getNumColumns. Subclasses supply the item column titles, the per-item lines and the column
 * count.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class DANFETexto extends BaseText {

    /**
     * Item column headings, kept in the order of the item fields, for subclasses to use.
     */
    protected static final String[] DETALHE_CAMPOS_TITULOS = { "ITEM", "CODIGO", "DESCRICAO", "UNIDADE", "QUANTIDADE", "VALOR UNITARIO", "VALOR ITEM" };

    /**
     * Every section writes to this printer. Its isGraphical and canAlign answers choose between
     * the rendering paths.
     */
    private DirectPrinterInterface tPrinter;
    private Document doc;
    /**
     * Content encoded in the QR code. In the compact layout, its text before the first '?' also
     * serves as the fallback consultation URL.
     */
    private String qrCode;
    /**
     * Optional override and option map. It may be null, but executeTxt replaces null with an empty
     * TreeMap, and the compact path is entered only with a non-null map. Every extras.containsKey
     * call in the sections relies on this.
     */
    private Map<String, Object> extras;
    private String logoImg;
    private String versao;

    public DANFETexto(Document doc, DirectPrinterInterface tPrinter, String qrCode, Map<String, Object> extras, String logoImg) {
        this.tPrinter = tPrinter;
        this.doc = doc;
        this.qrCode = qrCode;
        this.extras = extras;
        this.logoImg = logoImg;
        // Read once here. formasPagamento dereferences it, so infNFe needs a versao attribute
        // unless TEXTO_FORMAS_PAGAMENTO is supplied.
        this.versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
    }

    public void execute() throws Exception {
        // String.valueOf turns a missing key into "null", so the full layout is the default. The
        // match ignores case, so both "S" and "s" select the compact layout.
        if (extras != null && "S".equalsIgnoreCase(String.valueOf(extras.get("MODO_COMPACTO")))) {
            executeCompacto();
        } else {
            executeTxt();
        }
    }

    /**
     * Runs the compact layout. It has no TEXTO_TOPO or TEXTO_CABECALHO override, because
     * cabecalhoComp prints the logo itself. The fiscal and QR blocks cannot be overridden, and
     * there is no separate consumer section, because qrCodeCompacto prints the consumer data under
     * the QR code.
     */
    private void executeCompacto() throws Exception {

        cabecalhoComp();

        if (extras.containsKey("DETALHE_TITULO")) {
            printLine(String.valueOf(extras.get("DETALHE_TITULO")), 14, 1);
        } else {
            detalheTitulos();
        }

        detalheItens();

        if (extras.containsKey("TEXTO_DETALHE_RESUMO")) {
            printLine(String.valueOf(extras.get("TEXTO_DETALHE_RESUMO")), 12, 1);
        } else {
            detalheResumo();
        }

        if (extras.containsKey("TEXTO_FORMAS_PAGAMENTO")) {
            printLine(String.valueOf(extras.get("TEXTO_FORMAS_PAGAMENTO")), 12, 1);
        } else {
            formasPagamento();
        }

        if (extras.containsKey("TEXTO_TRIBUTOS_TOTAIS")) {
            printLine(String.valueOf(extras.get("TEXTO_TRIBUTOS_TOTAIS")), 12, 1);
        } else {
            mensagemTributosTotais();
        }

        if (extras.containsKey("TEXTO_INTERESSE_CONTRIBUINTE")) {
            printLine(String.valueOf(extras.get("TEXTO_INTERESSE_CONTRIBUINTE")), 12, 1);
        } else {
            mensagemInteresseContribuinte();
        }

        mensagemFiscalCompacto();

        qrCodeCompacto();

        rodape();
    }

    private void mensagemFiscalCompacto() {

        // Matched by tag name alone, without a path, like the other tpEmis lookups in this class.
        String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");
        String chave = XmlUtils.getTagValue(doc, "protNFe/infProt/chNFe");
        // An unauthorized document has no protocol, so the key is taken from the Id attribute with
        // "NFe" removed. For example, "NFe" followed by 44 digits gives just the 44 digits.
        if (chave == null) {
            chave = XmlUtils.getTagAttribute(doc, "NFe/infNFe", "Id").replace("NFe", "");
        }
        String urlChave = XmlUtils.getTagValue(doc, "NFe/infNFeSupl/urlChave");
        // split takes a regex, so the '?' is escaped. A QR text without a '?' is used whole.
        if (StrUtils.isNullOrEmpty(urlChave)) {
            // sem infNFeSupl: a URL da UF usada no QR code
            urlChave = qrCode.split("\\?")[0];
        }

        StringBuilder builder = new StringBuilder();
        String titulo = "CHAVE DE ACESSO:";

        // The URL, the key and the optional contingency note form one block. printLine prints it
        // as separate centered lines under the size-14 title.
        builder.append(urlChave).append("\n");
        builder.append(chave).append("\n");

        // Tipos de Emissão tpEmis
        if ("9".equals(tpEmis)) {
            // tpEmis 9 is the only emission type that gets a note here.
            builder.append("EMITIDA EM CONTINGÊNCIA\nPendente de autorização\n");
        }

        printLine(titulo, 14, 2);
        printLine(builder.toString(), 12, 2);
    }

    /**
     * Builds the consumer block: "Via Consumidor", then the protocol if authorized, then the
     * identification and the address. It then draws a separator and prints the QR code followed by
     * the number, the emission date and the block. Graphical printers receive these through
     * printQrCode and printLine; other printers receive them through an ImpressoraEscpGrafica.
     */
    private void qrCodeCompacto() {

        StringBuilder builder = new StringBuilder();
        String numero = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/nNF");
        String serie = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/serie");
        String linhaNumero = "Número " + numero + " - Série " + serie;
        Date dataEmissao = DateUtils.getDate(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/dhEmi"));
        String linhaEmissao = "Emissão " + DateUtils.format(dataEmissao, "dd/MM/yyyy HH:mm:ss");
        builder.append("Via Consumidor\n");

        String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
        // Parsed even when the document is not authorized. It is only formatted when nProt is
        // present.
        Date dataAutorizacao = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));
        if (!StrUtils.isNullOrEmpty(nProt)) {
            builder.append("Protocolo de autorização ").append(nProt).append("\n");
            builder.append("Data de autorização ").append(DateUtils.format(dataAutorizacao, "dd/MM/yyyy HH:mm:ss")).append("\n");
        }

        String identificacao = "";
        // Each identifier found overwrites the previous one, so idEstrangeiro takes precedence
        // over CPF, and CPF over CNPJ. The name is then appended to whichever one is left.
        String cnpj = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CNPJ");
        if (!StrUtils.isNullOrEmpty(cnpj))
            identificacao = "CNPJ: " + cnpj;
        String cpf = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CPF");
        if (!StrUtils.isNullOrEmpty(cpf))
            identificacao = "CPF: " + cpf;
        String idEstrangeiro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/idEstrangeiro");
        if (!StrUtils.isNullOrEmpty(idEstrangeiro))
            identificacao = "Is. Estrangeiro: " + idEstrangeiro;
        String xNome = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/xNome");
        // With only a name present, identificacao becomes " " plus the name. It is not empty, so
        // "CONSUMIDOR NÃO IDENTIFICADO" is not printed.
        if (!StrUtils.isNullOrEmpty(xNome))
            identificacao += " " + xNome;

        if (StrUtils.isNullOrEmpty(identificacao)) {
            builder.append("CONSUMIDOR NÃO IDENTIFICADO\n");
        } else {
            builder.append(identificacao).append("\n");
        }

        String uf = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/UF");
        String municipio = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xMun");
        String logradouro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xLgr");
        String numeroEnd = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/nro");
        String complemento = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xCpl");

        // The address is printed only when both UF and municipality are present. Each optional
        // part that is present is followed by ", ". For example, street "Rua A", number "10" and
        // no complement give "Rua A, 10, Cidade - SP".
        if (StrUtils.isNullOrEmpty(uf) || StrUtils.isNullOrEmpty(municipio)) {
            // sem endereço do consumidor
        } else {

            if (!StrUtils.isNullOrEmpty(logradouro)) {
                builder.append(logradouro);
                builder.append(", ");
            }

            if (!StrUtils.isNullOrEmpty(numeroEnd)) {
                builder.append(numeroEnd);
                builder.append(", ");
            }

            if (!StrUtils.isNullOrEmpty(complemento)) {
                builder.append(complemento);
                builder.append(", ");
            }

            builder.append(municipio);
            builder.append(" - ");
            builder.append(uf);

        }

        // A single separator line between the text above and the QR block.
        desenharSeparador(false);

        // Graphical printers take the QR code at size 40 without centering. The other path builds
        // the same content with ImpressoraEscpGrafica and calls flush after the last text. On that
        // path the QR code is always sent as the printer's own QR code, whatever
        // QRCODE_COMO_IMAGEM says.
        if (tPrinter.isGraphical()) {
            printQrCode(40, false);
            printLine(linhaNumero, 16, 2);
            printLine(linhaEmissao, 14, 2);
            printLine(builder.toString(), 12, 2);
        } else {
            ImpressoraEscpGrafica grafica = new ImpressoraEscpGrafica(tPrinter, extras);
            grafica.printQrCode(qrCode, 40, 40);
            grafica.printText(linhaNumero, null, 16, true, false, true, 2);
            grafica.printText(linhaEmissao, null, 14, true, false, true, 2);
            grafica.printText(builder.toString(), null, 12, true, false, true, 2);
            grafica.flush();
        }
    }

    /**
     * Every step queries extras directly, so a null extras is replaced by an empty map. Sections print
     * in this fixed order. The presence of a key replaces the whole section with that text, and a
     * key mapped to null prints "null".
     */
    protected void executeTxt() throws Exception {

        if (extras == null) {
            extras = new TreeMap<>();
        }
        // Each override key replaces its whole section, even when its value is empty.
        if (extras.containsKey("TEXTO_TOPO")) {
            printLine(String.valueOf(extras.get("TEXTO_TOPO")), 14, 2);
        } else {
            topo();
        }
        if (extras.containsKey("TEXTO_CABECALHO")) {
            printLine(String.valueOf(extras.get("TEXTO_CABECALHO")), 14, 2);
        } else {
            cabecalho();
        }
        if (extras.containsKey("DETALHE_TITULO")) {
            printLine(String.valueOf(extras.get("DETALHE_TITULO")), 14, 1);
        } else {
            detalheTitulos();
        }
        // The item lines have no section-level override. A DETALHE_ITEM template only changes how
        // each item is printed.
        detalheItens();
        if (extras.containsKey("TEXTO_DETALHE_RESUMO")) {
            printLine(String.valueOf(extras.get("TEXTO_DETALHE_RESUMO")), 12, 1);
        } else {
            detalheResumo();
        }
        if (extras.containsKey("TEXTO_FORMAS_PAGAMENTO")) {
            printLine(String.valueOf(extras.get("TEXTO_FORMAS_PAGAMENTO")), 12, 1);
        } else {
            formasPagamento();
        }
        if (extras.containsKey("TEXTO_TRIBUTOS_TOTAIS")) {
            printLine(String.valueOf(extras.get("TEXTO_TRIBUTOS_TOTAIS")), 12, 1);
        } else {
            mensagemTributosTotais();
        }
        if (extras.containsKey("TEXTO_INTERESSE_CONTRIBUINTE")) {
            printLine(String.valueOf(extras.get("TEXTO_INTERESSE_CONTRIBUINTE")), 12, 1);
        } else {
            mensagemInteresseContribuinte();
        }
        if (extras.containsKey("TEXTO_MENSAGEM_FISCAL")) {
            printLine(String.valueOf(extras.get("TEXTO_MENSAGEM_FISCAL")), 12, 1);
        } else {
            mensagemFiscal();
        }
        if (extras.containsKey("TEXTO_DADOS_CONSUMIDOR")) {
            printLine(String.valueOf(extras.get("TEXTO_DADOS_CONSUMIDOR")), 12, 1);
        } else {
            dadosConsumidor();
        }
        if (extras.containsKey("TEXTO_QR_CODE")) {
            printLine(String.valueOf(extras.get("TEXTO_QR_CODE")), 12, 1);
        } else {
            qrCode();
        }

        // The footer runs last in both layouts and ends with the paper cut.
        rodape();
    }

    protected void topo() {
        // logoImg is passed to the printer as-is, whether it is a path or a data URI. A null or
        // empty value prints nothing.
        if (!StrUtils.isNullOrEmpty(logoImg)) {
            tPrinter.printImage(logoImg, true);
        }
    }

    private void mensagemInteresseContribuinte() {
        // infCpl and infAdFisco are printed independently. Each present one gets a blank line
        // before it and is printed at size 14, centered.
        String infCpl = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infCpl");
        if (!StrUtils.isNullOrEmpty(infCpl)) {
            printLine("", 12, 1);
            printLine(infCpl, 14, 2);
        }

        String infAdFisco = XmlUtils.getTagValue(doc, "NFe/infNFe/infAdic/infAdFisco");
        if (!StrUtils.isNullOrEmpty(infAdFisco)) {
            printLine("", 12, 1);
            printLine(infAdFisco, 14, 2);
        }
    }

    private void mensagemTributosTotais() {
        // This path has no leading "NFe/", unlike most lookups in this class. A ParseException is
        // only logged, so the blank line before the message is printed without it, and so is the
        // trailing blank line.
        String vTotTrib = XmlUtils.getTagValue(doc, "infNFe/total/ICMSTot/vTotTrib");
        if (!StrUtils.isNullOrEmpty(vTotTrib)) {
            printLine("", 12, 1);
            try {
                printLine("Informação dos Tributos Totais Incidentes (Lei Federal 12.741 /2012): R$ " + BRUtils.formatarNumero(BRUtils.converterNumero(vTotTrib), 2), 12, 3);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            printLine("", 12, 1);
        }
    }

    /**
     * Compact header. It prints the logo, the emitter name, CNPJ/IE and one multi-line block
     * holding the address, the DANFE title, the contingency note and the ICMS notice.
     */
    protected void cabecalhoComp() {

        String xNome = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/xNome");
        String cnpj = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/CNPJ");
        String ie = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/IE");
        String xLgr = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xLgr");
        String nro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/nro");
        String xBairro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xBairro");
        String xMun = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xMun");
        String ufSigla = "";
        try {
            // The UF abbreviation is derived from the numeric cUF. If BRUtils rejects the code,
            // ufSigla stays "" and the address ends in "-".
            ufSigla = BRUtils.getUfSigla(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/cUF"));
        } catch (L2Exception e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        // The number and district are appended whenever the street is present, giving for example
        // "Rua A, 10, Centro, Cidade-SP". The city part is added whenever xMun is present.
        if (!StrUtils.isNullOrEmpty(xLgr)) {
            builder.append(xLgr).append(", ");
            builder.append(nro).append(", ");
            builder.append(xBairro).append(", ");
        }
        if (!StrUtils.isNullOrEmpty(xMun)) {
            builder.append(xMun).append("-").append(ufSigla);
        }

        // The embedded line breaks become separate lines when printLine splits the block on a
        // printer that cannot align.
        builder.append("\nDANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final");

        // Tipos de Emissão tpEmis
        if ("9".equals(XmlUtils.getTagValue(doc, "tpEmis"))) {
            builder.append("\nEMITIDA EM CONTINGÊNCIA\nPendente de autorização");
        }
        builder.append("\nNao permite aproveitamento de credito de ICMS");

        String identificacao = "CNPJ: " + cnpj + " IE: " + ie;

        BufferedImage image = null;

        // A logo starting with "data:image" is decoded from the Base64 text after the first comma.
        // Any other value is treated as a file path and read only if the file exists. An
        // IOException is logged and leaves image null.
        if (!StrUtils.isNullOrEmpty(logoImg)) {
            if (logoImg.startsWith("data:image")) {
                try {
                    byte[] bs = Base64.decode(logoImg.split(",")[1]);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                    image = ImageIO.read(stream);
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    File file = new File(logoImg);
                    if (file.exists()) {
                        image = ImageIO.read(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On graphical printers the image is printed only when one was loaded. The other path
        // hands the image to ImpressoraEscpGrafica as it is.
        if (tPrinter.isGraphical()) {
            if (image != null) {
                tPrinter.printImage(image, false);
            }
            printLine(xNome, 16, 2);
            printLine(identificacao, 14, 2);
            printLine(builder.toString(), 12, 2);
        } else {
            ImpressoraEscpGrafica grafica = new ImpressoraEscpGrafica(tPrinter, extras);
            grafica.printImage(image, false);
            grafica.printText(xNome, null, 16, true, false, true, 2);
            grafica.printText(identificacao, null, 14, true, false, true, 2);
            grafica.printText(builder.toString(), null, 12, true, false, true, 2);
            grafica.flush();
        }
    }

    /**
     * Full-layout header. Unlike cabecalhoComp, it prints each part on its own printLine call, and
     * the logo comes from topo instead.
     */
    protected void cabecalho() {
        printLine("NFC-e", 16, 2);
        printLine(XmlUtils.getTagValue(doc, "NFe/infNFe/emit/xNome"), 16, 2);
        String cnpj = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/CNPJ");
        String ie = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/IE");
        String xLgr = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xLgr");
        String nro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/nro");
        String xBairro = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xBairro");
        String xMun = XmlUtils.getTagValue(doc, "NFe/infNFe/emit/enderEmit/xMun");
        String ufSigla = "";
        try {
            ufSigla = BRUtils.getUfSigla(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/cUF"));
        } catch (L2Exception e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        if (!StrUtils.isNullOrEmpty(xLgr)) {
            builder.append(xLgr).append(", ");
            builder.append(nro).append(", ");
            builder.append(xBairro).append(", ");
        }
        if (!StrUtils.isNullOrEmpty(xMun)) {
            builder.append(xMun).append("-").append(ufSigla);
        }

        // Skipped when there is neither a street nor a city, so no empty line is printed.
        if (builder.length() > 0) {
            printLine(builder.toString(), 16, 2);
        }
        printLine("CNPJ: " + cnpj + " IE: " + ie, 16, 2);
        // The trailing "\n" makes printLine emit a blank line after the title on printers that
        // cannot align.
        printLine("DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final\n", 12, 1);

        // Tipos de Emissão tpEmis
        if ("9".equals(XmlUtils.getTagValue(doc, "tpEmis"))) {
            printLine("EMITIDA EM CONTINGÊNCIA\nPendente de autorização\n", 12, 2);
        }

        printLine("Nao permite aproveitamento de credito de ICMS", 12, 1);
    }

    protected int detalheItens() throws Exception {

        // The det elements come in document order and are numbered from 1. Both branches return
        // the item count, which detalheResumo recomputes separately.
        NodeList dets = doc.getElementsByTagName("det");
        // When DETALHE_ITEM is present, its text is the template passed to adicionarDetalheCustom
        // for every item, and the subclass's adicionarDetalhe is not used at all.
        if (extras.containsKey("DETALHE_ITEM")) {
            String detalheCustom = String.valueOf(extras.get("DETALHE_ITEM"));
            for (int i = 0; i < dets.getLength(); i++) {
                adicionarDetalheCustom(i + 1, ((Element) dets.item(i)), detalheCustom);
            }
            return dets.getLength();
        }

        for (int i = 0; i < dets.getLength(); i++) {
            adicionarDetalhe(i + 1, ((Element) dets.item(i)));
        }
        return dets.getLength();
    }

    /**
     * Receives the 1-based item number and the det element, and prints that item's line or lines.
     */
    protected abstract void adicionarDetalhe(int numero, Element detalhe) throws Exception;

    protected abstract void detalheTitulos() throws Exception;

    /**
     * Prints the totals block. The subtotal is the sum of every prod/vProd, not a value read from
     * the totals. For example, items of 10.00 and 5.50 give a subtotal of 15.5, formatted with 2
     * decimals. vDesc, vOutro and vNF go straight into Double.parseDouble, so they must be present
     * and numeric; vFrete is optional.
     */
    private void detalheResumo() {

        double subtotal = 0;
        NodeList dets = doc.getElementsByTagName("det");
        for (int i = 0; i < dets.getLength(); i++) {
            subtotal += Double.parseDouble(XmlUtils.getTagValue(((Element) dets.item(i)), "prod/vProd"));
        }
        desenharSeparador(false);

        int quantidade = dets.getLength();
        double vDesc = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vDesc"));
        double vOutro = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vOutro"));
        double vNF = Double.parseDouble(XmlUtils.getTagValue(doc, "total/ICMSTot/vNF"));

        double vFrete = 0;
        String freteTexto = XmlUtils.getTagValue(doc, "total/ICMSTot/vFrete");
        if (!StrUtils.isNullOrEmpty(freteTexto))
            vFrete = Double.parseDouble(freteTexto);

        // Each value is passed through concatLeft with width 18, and the line is printed with
        // alignment 3.
        printLine("QUANTIDADE DE ITENS: " + StrUtils.concatLeft(String.valueOf(quantidade), 18, " "), 12, 3);
        printLine("SUB-TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(subtotal, 2), 18, " "), 12, 3);
        printLine("DESCONTOS: " + StrUtils.concatLeft(BRUtils.formatarNumero(vDesc, 2), 18, " "), 12, 3);

        // The other-charges and freight lines appear only when their value is non-zero. Discount
        // is printed even when it is zero.
        if (vOutro != 0)
            printLine("OUTROS: " + StrUtils.concatLeft(BRUtils.formatarNumero(vOutro, 2), 18, " "), 12, 3);
        if (vFrete != 0)
            printLine("FRETE: " + StrUtils.concatLeft(BRUtils.formatarNumero(vFrete, 2), 18, " "), 12, 3);
        printLine("VALOR TOTAL DA NOTA: " + StrUtils.concatLeft(BRUtils.formatarNumero(vNF, 2), 18, " "), 12, 3);
    }

    /**
     * Maps tPag codes to labels. A code missing from the map, such as "14", is printed bare.
     */
    private static final Map<String, String> formasPagamento = new TreeMap<>();

    static {
        formasPagamento.put("01", "Dinheiro");
        formasPagamento.put("02", "Cheque");
        formasPagamento.put("03", "Cartão de Crédito");
        formasPagamento.put("04", "Cartão de Débito");
        formasPagamento.put("05", "Crédito Loja");
        formasPagamento.put("10", "Vale Alimentação");
        formasPagamento.put("11", "Vale Refeição");
        formasPagamento.put("12", "Vale Presente");
        formasPagamento.put("13", "Vale Combustível");
        formasPagamento.put("15", "Boleto Bancário");
        formasPagamento.put("16", "Depósito Bancário");
        formasPagamento.put("17", "Pagamento Instantâneo (PIX)");
        formasPagamento.put("18", "Transferência Bancária, Carteira Digital");
        formasPagamento.put("19", "Programa de Fidelidade, Cashback, Crédito Virtual");
        formasPagamento.put("99", "Outros");
    }

    private void formasPagamento() throws ParseException {

        // Version 3.10 keeps each payment in pag, and later versions use detPag. When there are no
        // entries the method returns before printing anything, change included.
        NodeList pags = doc.getElementsByTagName(versao.equals("3.10") ? "pag" : "detPag");// <detPag>
        if (pags.getLength() == 0) {
            return;
        }

        printLine("FORMA DE PAGAMENTO: " + StrUtils.concatLeft("", 18, " "), 12, 3);

        for (int i = 0; i < pags.getLength(); i++) {
            Element element = (Element) pags.item(i);
            String tPag = XmlUtils.getTagValue(element, "tPag");
            if (formasPagamento.containsKey(tPag)) {
                // For example, tPag "03" with vPag "50.00" prints as "03-Cartão de Crédito: R$ "
                // followed by the value formatted with 2 decimals.
                tPag = tPag + "-" + formasPagamento.get(tPag);
            }
            String valorFormatado = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(element, "vPag")), 2);
            printLine(tPag + ": R$ " + valorFormatado, 12, 3);
        }

        // vTroco is optional (NF-e 4.00): absent, there is no change to print.
        String vTroco = XmlUtils.getTagValue(doc, "pag/vTroco");
        // An absent vTroco counts as 0, and change is printed only when it is positive.
        Number troco = vTroco == null ? 0 : BRUtils.converterNumero(vTroco);

        if (troco.doubleValue() > 0) {
            String valorFormatado = BRUtils.formatarNumero(troco, 2);
            printLine("TROCO: R$ " + valorFormatado, 12, 3);
        }
    }

    /**
     * Full-layout fiscal block. It prints the optional contingency note, the number and series,
     * the emission date and the access key split into groups.
     */
    protected void mensagemFiscal() {
        String nNF = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/nNF");
        String serie = XmlUtils.getTagValue(doc, "NFe/infNFe/ide/serie");
        String dataEmissao = DateUtils.format(DateUtils.getDate(XmlUtils.getTagValue(doc, "NFe/infNFe/ide/dhEmi")), "dd/MM/yyyy HH:mm:ss");
        String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");

        // Tipos de Emissão tpEmis
        if ("9".equals(tpEmis)) {
            printLine("EMITIDA EM CONTINGÊNCIA\nPendente de autorização\n", 12, 2);
        }
        printLine("Número: " + nNF + " Série: " + serie, 16, 2);
        printLine("Data de Emissão: " + dataEmissao, 16, 2);

        // Same key fallback as mensagemFiscalCompacto: an unauthorized document uses the Id
        // attribute without "NFe".
        String chave = XmlUtils.getTagValue(doc, "protNFe/infProt/chNFe");
        if (chave == null) {
            chave = XmlUtils.getTagAttribute(doc, "NFe/infNFe", "Id").replace("NFe", "");
        }

        printLine("", 12, 1);

        printLine("CHAVE DE ACESSO:", 12, 2);

        // separa a chave em grupos de 4 dígitos
        StringBuilder builder = new StringBuilder();
        builder.append(chave);
        // Spaces are inserted from the right, so earlier insertion points keep their indexes. A
        // 44-digit key gets spaces at 40, 36 and so on down to 4, giving 11 groups of 4. A
        // 10-character key gets spaces at 6 and 2, giving "12 3456 7890".
        for (int i = chave.length() - 4; i > 0; i -= 4) {
            builder.insert(i, " ");
        }
        printLine(builder.toString(), 12, 2);
    }

    /**
     * Full-layout consumer section. It uses the same precedence of idEstrangeiro over CPF over
     * CNPJ as the compact block. The address follows the same rules but is printed as its own
     * left-aligned line.
     */
    private void dadosConsumidor() {
        printLine("", 12, 1);
        printLine("CONSUMIDOR", 12, 2);

        String identificacao = "";
        String cnpj = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CNPJ");
        if (!StrUtils.isNullOrEmpty(cnpj))
            identificacao = "CNPJ: " + cnpj;
        String cpf = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/CPF");
        if (!StrUtils.isNullOrEmpty(cpf))
            identificacao = "CPF: " + cpf;
        String idEstrangeiro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/idEstrangeiro");
        if (!StrUtils.isNullOrEmpty(idEstrangeiro))
            identificacao = "Is. Estrangeiro: " + idEstrangeiro;
        String xNome = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/xNome");
        if (!StrUtils.isNullOrEmpty(xNome))
            identificacao += " " + xNome;

        if (StrUtils.isNullOrEmpty(identificacao)) {
            identificacao = "CONSUMIDOR NÃO IDENTIFICADO";
        }

        printLine(identificacao, 12, 2);

        StringBuilder builder = new StringBuilder();

        String uf = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/UF");
        String municipio = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xMun");

        String logradouro = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xLgr");
        String numeroEnd = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/nro");
        String complemento = XmlUtils.getTagValue(doc, "NFe/infNFe/dest/enderDest/xCpl");

        // Without both UF and municipality, the section ends after the identification line.
        if (StrUtils.isNullOrEmpty(uf) || StrUtils.isNullOrEmpty(municipio)) {
            return;
        } else {
            if (!StrUtils.isNullOrEmpty(logradouro)) {
                builder.append(logradouro);
                builder.append(", ");
            }
            if (!StrUtils.isNullOrEmpty(numeroEnd)) {
                builder.append(numeroEnd);
                builder.append(", ");
            }
            if (!StrUtils.isNullOrEmpty(complemento)) {
                builder.append(complemento);
                builder.append(", ");
            }
            builder.append(municipio);
            builder.append(" - ");
            builder.append(uf);
            printLine(builder.toString(), 12, 1);
        }
    }

    private void printQrCode(int tamanho, boolean centralizar) {
        // When QRCODE_COMO_IMAGEM is "S" (any case), the QR code is rendered as an image whose
        // side is tamanho percent of 384 pixels, truncated by integer division: 80 gives 307 and
        // 40 gives 153. Otherwise the printer's own QR command gets tamanho as both dimensions. An
        // IOException from the generator is only logged, so no QR code is printed.
        boolean imagem = (extras != null && "S".equalsIgnoreCase(String.valueOf(extras.get("QRCODE_COMO_IMAGEM"))));

        if (imagem) {
            try {
                int lado = 384 * tamanho / 100;
                BufferedImage image = QrCodeGenerator.generateQrCodeImage2(qrCode, lado, lado);
                tPrinter.printImage(image, centralizar);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            tPrinter.printQrCode(qrCode, tamanho, tamanho);
        }
    }

    /**
     * Prints a caption, the QR code at size 80 centered, and, if the document is authorized, the
     * protocol number with its receipt time.
     */
    protected void qrCode() throws NumberFormatException, L2Exception {
        printLine("Consulta via leitor de QrCode", 12, 2);
        printQrCode(80, true);

        String nProt = XmlUtils.getTagValue(doc, "protNFe/infProt/nProt");
        Date dataAutorizacao = DateUtils.getDate(XmlUtils.getTagValue(doc, "protNFe/infProt/dhRecbto"));
        if (!StrUtils.isNullOrEmpty(nProt)) {
            printLine("Protocolo de autorização:", 12, 2);
            printLine(nProt + " " + DateUtils.format(dataAutorizacao, "dd/MM/yyyy HH:mm:ss"), 12, 2);
        }
    }

    private void rodape() {
        // The block is closed before the footer text, the feed lines and the cut.
        tPrinter.finalizarBloco();

        // The footer text is printed only when the key maps to a non-null, non-empty value.
        if (extras != null && extras.get("RODAPE_TEXTO") != null) {

            String textoRodape = String.valueOf(extras.get("RODAPE_TEXTO"));

            if (!StrUtils.isNullOrEmpty(textoRodape))
                printLine(textoRodape, 12, 2);
        }
        // Four feed lines before the paper is cut.
        printLine(" \n \n \n ", 12, 1);
        // Must follow the feed lines so that the printed text is fed past the cutter before the
        // cut.
        tPrinter.cortarPapel(true);
    }

    @Override
    protected void printLine(String texto, int tamanho, int alinhamento) {

        // A null text prints nothing, not even a line break. This lets callers pass missing XML
        // values directly.
        if (texto == null) {
            return;
        }

        // Printers that align receive the size and alignment as they are. Every size other than 14
        // or 16 is sent as 12.
        if (tPrinter.canAlign()) {
            switch (tamanho) {
            case 14:
                tPrinter.printText(texto + "\n", null, 14, true, false, true, alinhamento);
                break;
            case 16:
                tPrinter.printText(texto + "\n", null, 16, true, false, true, alinhamento);
                break;
            default:
                tPrinter.printText(texto + "\n", null, 12, true, false, true, alinhamento);
                break;
            }
        } else {

            // Every piece between line breaks is a line, trailing empty ones too, so "a\n\n"
            // prints "a" and two blank lines.
            if (texto.contains("\n")) {
                String[] partes = texto.split("\n", -1);
                for (String parte : partes) {
                    printLine(parte, tamanho, alinhamento);
                }
                return;
            }

            // Lines are wrapped before they are aligned, so each chunk is aligned on its own. For
            // example, with 48 columns a 100-character text prints as 48, 48 and 4 characters.
            if (texto.length() > getNumColumns()) {

                printLine(texto.substring(0, getNumColumns()), tamanho, alinhamento);
                printLine(texto.substring(getNumColumns()), tamanho, alinhamento);
                return;
            }

            switch (alinhamento) {
            case 2:
                // Alignment 2 centers the text. For example, with 48 columns "CONSUMIDOR" (10
                // characters) gets (48 − 10) / 2 = 19 leading spaces.
                int espacos = (getNumColumns() - texto.length()) / 2;
                String branco = StrUtils.concatLeft("", espacos, " ");
                texto = branco + texto;
                break;
            case 3:
                // Alignment 3 pads the text to the full column count through concatLeft. Any other
                // code leaves the text unpadded.
                texto = StrUtils.concatLeft(texto, getNumColumns(), " ");
                break;
            default:
                break;
            }

            // On this path the padding already carries the alignment, so printText is called
            // without an alignment argument.
            switch (tamanho) {
            case 14:
                tPrinter.printText(texto + "\n", null, 14, true, false, true);
                break;
            case 16:
                tPrinter.printText(texto + "\n", null, 16, true, false, true);
                break;
            default:
                tPrinter.printText(texto + "\n", null, 12, true, false, true);
                break;
            }
        }
    }

    /**
     * The number of characters per line, used for wrapping and padding on printers that cannot
     * align. It must be positive, or wrapping would never shorten the text.
     */
    protected abstract int getNumColumns();

    /**
     * duplo is passed to the printer as-is. Both layouts call this with false.
     */
    protected void desenharSeparador(boolean duplo) {
        tPrinter.printLine(duplo);
    }
}
