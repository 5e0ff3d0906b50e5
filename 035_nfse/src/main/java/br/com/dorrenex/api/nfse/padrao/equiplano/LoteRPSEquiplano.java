/*
 * Builds the Equiplano lote XML with an NFSeXMLBuilder that is filled from a template, and hands
 * out RPS objects that write into that same builder. initXML creates the builder and writes
 * lote-level fields, and the constructor then stores idEntidade. Each novoRPS call assigns the
 * next 1-based sequence number, which the RPS uses as its XPath index. getXML serializes the
 * builder and optionally signs the lote element.
 */
package br.com.dorrenex.api.nfse.padrao.equiplano;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSEquiplano extends LoteRPS
{

    private Element ListaRps;

    /**
     * Counts the RPS created so far. It is incremented before each RPS is built, so the first RPS
     * gets 1 and writes under rps[1].
     */
    private int rpsCount = 0;
    /**
     * Created in initXML. setValue, novoRPS and getXML all depend on it already being set.
     */
    NFSeXMLBuilder builder;

    private List<RPSEquiplano> rpss = new ArrayList<>();

    public LoteRPSEquiplano(final Conector conector, final String cnpj, final String inscricaoMunicipal, final int numeroLote, final String idEntidade) throws Exception
    {
        // An empty string is passed as the razão social.
        super(conector, "", cnpj, inscricaoMunicipal, numeroLote);

        // Replaces the empty idEntidade placeholder that initXML wrote.
        setValue("lote/prestador/idEntidade", idEntidade);
    }

    @Override
    protected Document initXML(final int numeroLote, final String inscricaoMunicipal) throws Exception
    {
        builder = NFSeXMLBuilder.criarXml(LoteRPSEquiplano.class.getResource("l2s-nfse-xml-equiplano.xml"), "l2s-nfse-xml-equiplano.xml", "enviarLoteRpsEnvio", "http://www.equiplano.com.br/esnfs");
        setValue("lote/nrLote", numeroLote);
        // qtRps is written as 1 here.
        setValue("lote/qtRps", 1);
        setValue("lote/nrVersaoXml", "1");
        setValue("lote/prestador/nrCnpj", getCNPJ());
        setValue("lote/prestador/nrInscricaoMunicipal", getInscricaoMunicipal());
        // The empty values create the elements in the builder. RPSEquiplano.setDadosBasicos later
        // fills isOptanteSimplesNacional.
        setValue("lote/prestador/isOptanteSimplesNacional", "");
        setValue("lote/prestador/idEntidade", "");

        return builder.getRootElement().getOwnerDocument();
    }

    @Override
    public RPS novoRPS(final int numero, final String serie, final int tipo)
    {
        // Incremented first so that the sequence starts at 1, matching XPath's 1-based indexing.
        rpsCount++;
        final RPSEquiplano rps = new RPSEquiplano(builder, this, numero, serie, tipo, rpsCount);
        rpss.add(rps);
        return rps;
    }

    @Override
    public void setOptanteSIMPLES(final Date dataOpcao, final double aliquotaSIMPLES, final String anexos)
    {
        // nao implementado
    }

    @Override
    public Element getListaRPS()
    {
        return ListaRps;
    }

    @Override
    protected void finalizeXML()
    {
        // ja preenchido automaticamente
    }

    @Override
    public String getXML(final boolean assinar) throws Exception
    {
        finalizeXML();
        final String xml = builder.getXML();
        if (assinar)
        {
            // Signs the lote element with ISO-8859-1 as the charset, matching the header that
            // MunicipioEquiplano adds.
            return getConector().getCert().signXML(xml, "ISO-8859-1", "lote");
        }
        else
            return xml;
    }

    private void setValue(final String xpath, final Object value)
    {
        builder.setValue(xpath, value, null);
    }

}
