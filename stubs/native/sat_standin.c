/* STAND-IN for the SAT CF-e device and its driver library (a fiscal device that can't be had here).
 * Exports the functions SATDriverDLL declares; each answers in the pipe-separated form that
 * SATComandos parses, echoing the session number and computing the reply from the input:
 * activation code and block state are kept, a sale (EnviarDadosVenda/TesteFimAFim) returns the CF-e
 * built from the sale XML (key, number, date, item and total values, change), CancelarUltimaVenda
 * the CFeCanc of the last sale (its consumer, value and QR signature), ConfigurarInterfaceDeRede
 * keeps the network settings that ConsultarStatusOperacional then shows, ConsultarNumeroSessao the
 * stored reply of an earlier session, ExtrairLogs the calls made. The assinaturaQRCODE has the
 * size of an RSA-2048 signature (344 Base64 characters) but is only bytes derived from the QR
 * fields, not a signature.
 * Result codes are the EEEEE success codes (xx000); xx001 = wrong activation code,
 * xx002 = not activated, xx003 = blocked, xx010 = invalid data (stand-in choices).
 * Build: mkdir -p DIR/libx64 && gcc -shared -fPIC -o DIR/libx64/SAT.so sat_standin.c
 * (SATComandos loads "x64/SAT"; run with -Djna.library.path=DIR). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NSERIE "900004019"
#define SESSOES 32

static char codigo[64] = "";
static int cuf = 35, bloqueado = 0, ncfe = 0;
static char *resposta = NULL, *ultimaVenda = NULL, ultimaChave[48] = "", ultimoValor[32] = "", ultimoDoc[24] = "";
/* tipoLan, lanIP, lanMask, lanGW, lanDNS1, lanDNS2 */
static const char *redeTags[6] = { "tipoLan", "lanIP", "lanMask", "lanGW", "lanDNS1", "lanDNS2" };
static char rede[6][64] = { "DHCP", "127.0.0.1", "255.0.0.0", "127.0.0.1", "127.0.0.1", "127.0.0.1" };
static char *log_txt = NULL;
static int sessaoNum[SESSOES];
static char *sessaoResp[SESSOES];
static int sessaoPos = 0;

/* ---- small string buffer ---- */
typedef struct { char *s; size_t n, cap; } buf;
static void add(buf *b, const char *t, size_t n) {
    if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2; b->s = realloc(b->s, b->cap); }
    memcpy(b->s + b->n, t, n); b->n += n; b->s[b->n] = 0;
}
static void adds(buf *b, const char *t) { add(b, t, strlen(t)); }

static const char *b64c = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static char *base64(const char *in) {
    size_t n = strlen(in), i; char *o = malloc(n / 3 * 4 + 8), *p = o;
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16 | (i + 1 < n ? (unsigned char) in[i + 1] << 8 : 0) | (i + 2 < n ? (unsigned char) in[i + 2] : 0);
        *p++ = b64c[v >> 18 & 63]; *p++ = b64c[v >> 12 & 63];
        *p++ = i + 1 < n ? b64c[v >> 6 & 63] : '='; *p++ = i + 2 < n ? b64c[v & 63] : '=';
    }
    *p = 0; return o;
}

/* 256 bytes derived from the text (FNV-1a stream), in Base64: stands where the SAT's signature goes */
static char *assinar(const char *texto) {
    unsigned char bytes[257]; unsigned h = 2166136261u; int i; const char *p;
    for (i = 0; i < 256; i++) {
        for (p = texto; *p; p++) h = (h ^ (unsigned char) *p) * 16777619u;
        h = (h ^ (unsigned) i) * 16777619u; bytes[i] = (unsigned char) (h >> 24 ? h >> 24 : 1);
    }
    bytes[256] = 0;
    return base64((const char *) bytes);
}

/* text of the first <tag>...</tag> at or after from, copied into out ("" if absent) */
static const char *valor(const char *from, const char *end, const char *tag, char *out, size_t max) {
    char a[64], z[64]; const char *p, *q;
    snprintf(a, sizeof a, "<%s>", tag); snprintf(z, sizeof z, "</%s>", tag);
    out[0] = 0;
    p = strstr(from, a);
    if (p == NULL || (end && p > end)) return NULL;
    p += strlen(a); q = strstr(p, z);
    if (q == NULL) return NULL;
    snprintf(out, max, "%.*s", (int) (q - p), p);
    return q + strlen(z);
}
static double num(const char *from, const char *end, const char *tag) {
    char v[64]; valor(from, end, tag, v, sizeof v); return atof(v);
}

static const char *responder(int sessao, const char *texto) {
    free(resposta); resposta = strdup(texto);
    free(sessaoResp[sessaoPos]); sessaoResp[sessaoPos] = strdup(texto); sessaoNum[sessaoPos] = sessao;
    sessaoPos = (sessaoPos + 1) % SESSOES;
    return resposta;
}
static const char *basica(int sessao, const char *eeeee, const char *msg) {
    char t[512]; snprintf(t, sizeof t, "%06d|%s|%s|||", sessao, eeeee, msg); return responder(sessao, t);
}
static void registrar(const char *funcao, int sessao) {
    char t[128]; time_t now = time(NULL); char ts[20];
    strftime(ts, sizeof ts, "%Y%m%d%H%M%S", localtime(&now));
    snprintf(t, sizeof t, "%s %06d %s\n", ts, sessao, funcao);
    buf b = { log_txt, log_txt ? strlen(log_txt) : 0, log_txt ? strlen(log_txt) + 1 : 0 };
    adds(&b, t); log_txt = b.s;
}
/* 0 = ok, otherwise the xx0NN suffix */
static int verificar(const char *cod) {
    if (codigo[0] == 0) return 2;
    if (cod == NULL || strcmp(cod, codigo) != 0) return 1;
    if (bloqueado) return 3;
    return 0;
}
static const char *falha(int sessao, int grupo, int erro) {
    char e[8];
    static const char *m[] = { "", "Codigo de ativacao invalido", "SAT ainda nao ativado", "SAT bloqueado" };
    char t[256];
    snprintf(e, sizeof e, "%02d%03d", grupo, erro);
    /* sale, cancel, signature and log replies carry the CCCC field before the message */
    snprintf(t, sizeof t, "%06d|%s|%s%s|||", sessao, e, grupo == 6 || grupo == 7 || grupo == 13 || grupo == 15 ? "0000|" : "",
             erro < 4 ? m[erro] : "Erro de validacao do conteudo");
    return responder(sessao, t);
}
static char dv11(const char *chave43) {
    int soma = 0, peso = 2, i, r;
    for (i = (int) strlen(chave43) - 1; i >= 0; i--) { soma += (chave43[i] - '0') * peso; peso = peso == 9 ? 2 : peso + 1; }
    r = soma % 11; return (char) ('0' + (r < 2 ? 0 : 11 - r));
}

/* builds the CF-e of a sale XML; fills chave (44 digits), total and doc (CPF/CNPJ); NULL if invalid */
static char *montarCFe(const char *venda, int tpAmb, char *chave, char *total, char *doc, char *ts) {
    const char *inf = strstr(venda, "<infCFe"), *p, *q, *fimIde, *ide, *ini, *fimTotal;
    size_t tam;
    char cnpj[32], emitCnpj[32], signAC[1024], caixa[16], versao[16] = "0.07", dEmi[9], hEmi[7], cnf[8], t[2048];
    double sProd = 0, sDesc = 0, sOutro = 0, vCFe, pago = 0;
    buf b = { 0 };
    time_t now = time(NULL);
    if (inf == NULL || (ide = strstr(venda, "<ide>")) == NULL || (fimIde = strstr(venda, "</ide>")) == NULL) return NULL;
    p = strstr(inf, "versaoDadosEnt=\"");
    if (p) snprintf(versao, sizeof versao, "%.*s", (int) strcspn(p + 16, "\""), p + 16);
    valor(ide, fimIde, "CNPJ", cnpj, sizeof cnpj);
    valor(ide, fimIde, "signAC", signAC, sizeof signAC);
    valor(ide, fimIde, "numeroCaixa", caixa, sizeof caixa);
    p = strstr(venda, "<emit>");
    if (p == NULL || !valor(p, NULL, "CNPJ", emitCnpj, sizeof emitCnpj) || strlen(emitCnpj) != 14) return NULL;
    strftime(dEmi, sizeof dEmi, "%Y%m%d", localtime(&now));
    strftime(hEmi, sizeof hEmi, "%H%M%S", localtime(&now));
    strftime(ts, 15, "%Y%m%d%H%M%S", localtime(&now));
    ncfe++;
    snprintf(cnf, sizeof cnf, "%06d", (int) ((now * 7919 + ncfe) % 1000000));
    snprintf(t, sizeof t, "%02d%.4s%.14s59%s%06d%.6s", cuf, dEmi + 2, emitCnpj, NSERIE, ncfe, cnf);
    memcpy(chave, t, 43);
    chave[43] = dv11(chave); chave[44] = 0;
    doc[0] = 0;
    if ((p = strstr(venda, "<dest>")) != NULL) {
        q = strstr(p, "</dest>");
        if (!valor(p, q, "CNPJ", doc, 20)) valor(p, q, "CPF", doc, 20);
    }
    snprintf(t, sizeof t, "<CFe><infCFe Id=\"CFe%s\" versao=\"%s\" versaoDadosEnt=\"%s\" versaoSB=\"010000\"><ide><cUF>%02d</cUF><cNF>%s</cNF>"
             "<mod>59</mod><nserieSAT>%s</nserieSAT><nCFe>%06d</nCFe><dEmi>%s</dEmi><hEmi>%s</hEmi><cDV>%c</cDV><tpAmb>%d</tpAmb>"
             "<CNPJ>%s</CNPJ><signAC>%s</signAC>", chave, versao, versao, cuf, cnf, NSERIE, ncfe, dEmi, hEmi, chave[43], tpAmb, cnpj, signAC);
    adds(&b, t);
    { size_t at = b.n; adds(&b, "<assinaturaQRCODE>"); (void) at; }
    /* the QR signature is filled after the totals are known: placeholder marker */
    adds(&b, "@QR@</assinaturaQRCODE><numeroCaixa>"); adds(&b, caixa); adds(&b, "</numeroCaixa></ide>");
    /* emit .. dest .. entrega copied as sent */
    p = fimIde + 6; q = strstr(p, "<det");
    if (q == NULL) { free(b.s); return NULL; }
    add(&b, p, q - p);
    /* items: vProd after vUnCom, vItem before </prod> */
    while ((p = strstr(q, "<det")) != NULL && (p == q)) {
        const char *fim = strstr(p, "</det>"), *un = strstr(p, "</vUnCom>"), *fp = strstr(p, "</prod>");
        double qCom, vUn, vProd, vDesc, vOutro;
        if (fim == NULL || un == NULL || fp == NULL || un > fim || fp > fim) { free(b.s); return NULL; }
        qCom = num(p, fim, "qCom"); vUn = num(p, fim, "vUnCom");
        vDesc = num(p, fp, "vDesc"); vOutro = num(p, fp, "vOutro");
        vProd = (double) (long long) (qCom * vUn * 100 + 0.5) / 100;
        sProd += vProd; sDesc += vDesc; sOutro += vOutro;
        add(&b, p, un + 9 - p);
        snprintf(t, sizeof t, "<vProd>%.2f</vProd>", vProd); adds(&b, t);
        add(&b, un + 9, fp - (un + 9));
        snprintf(t, sizeof t, "<vItem>%.2f</vItem>", vProd - vDesc + vOutro); adds(&b, t);
        add(&b, fp, fim + 6 - fp);
        q = fim + 6;
        while (*q == ' ' || *q == '\n' || *q == '\r' || *q == '\t') q++;
    }
    vCFe = sProd - sDesc + sOutro;
    p = strstr(q, "<total");
    if (p == NULL) { free(b.s); return NULL; }
    if (strncmp(p, "<total/>", 8) == 0) { ini = fimTotal = p + 8; tam = 0; }
    else {
        ini = strchr(p, '>') + 1; fimTotal = strstr(p, "</total>");
        if (fimTotal == NULL) { free(b.s); return NULL; }
        tam = fimTotal - ini; fimTotal += 8;
    }
    add(&b, q, p - q);
    vCFe = vCFe - num(p, fimTotal, "vDescSubtot") + num(p, fimTotal, "vAcresSubtot");
    snprintf(t, sizeof t, "<total><ICMSTot><vICMS>0.00</vICMS><vProd>%.2f</vProd><vDesc>%.2f</vDesc><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS>"
             "<vPISST>0.00</vPISST><vCOFINSST>0.00</vCOFINSST><vOutro>%.2f</vOutro></ICMSTot><vCFe>%.2f</vCFe>", sProd, sDesc, sOutro, vCFe);
    adds(&b, t); add(&b, ini, tam); adds(&b, "</total>");
    /* payments: the change (vTroco) closes pgto */
    q = strstr(fimTotal, "</pgto>");
    if (q == NULL) { free(b.s); return NULL; }
    { const char *mp = fimTotal; char v[32]; while ((mp = valor(mp, q, "vMP", v, sizeof v)) != NULL) pago += atof(v); }
    add(&b, fimTotal, q - fimTotal);
    snprintf(t, sizeof t, "<vTroco>%.2f</vTroco>", pago > vCFe ? pago - vCFe : 0); adds(&b, t);
    p = strstr(q, "</CFe>");
    add(&b, q, p ? (size_t) (p - q) : strlen(q)); adds(&b, "</CFe>");
    snprintf(total, 20, "%.2f", vCFe);
    /* QR fields: key|timestamp|value|document */
    snprintf(t, sizeof t, "%s|%s|%s|%s", chave, ts, total, doc);
    {
        char *sig = assinar(t), *m = strstr(b.s, "@QR@");
        buf c = { 0 };
        add(&c, b.s, m - b.s); adds(&c, sig); adds(&c, m + 4);
        free(sig); free(b.s); b = c;
    }
    return b.s;
}

static const char *venda(int sessao, const char *cod, const char *dados, int teste) {
    char chave[48], total[24], doc[24], ts[16], t[512];
    char *cfe, *b64, *sig;
    int e = verificar(cod);
    const char *xml = dados ? strstr(dados, "<CFe") : NULL;
    buf r = { 0 };
    if (e) return falha(sessao, teste ? 9 : 6, e);
    if (xml == NULL || (cfe = montarCFe(xml, teste ? 2 : 1, chave, total, doc, ts)) == NULL) return falha(sessao, teste ? 9 : 6, 10);
    b64 = base64(cfe);
    { char *a = strstr(cfe, "<assinaturaQRCODE>") + 18; sig = strndup(a, strstr(a, "<") - a); }
    if (teste) {
        snprintf(t, sizeof t, "%06d|09000|Emitido com sucesso em modo de teste|||", sessao); adds(&r, t); adds(&r, b64);
        snprintf(t, sizeof t, "|%s|%06d|CFe%s", ts, ncfe, chave); adds(&r, t);
    } else {
        snprintf(t, sizeof t, "%06d|06000|0000|Emitido com sucesso + conteudo notas.|||", sessao); adds(&r, t); adds(&r, b64);
        snprintf(t, sizeof t, "|%s|CFe%s|%s|%s|", ts, chave, total, doc); adds(&r, t); adds(&r, sig);
        free(ultimaVenda); ultimaVenda = cfe; cfe = NULL;
        strcpy(ultimaChave, chave); strcpy(ultimoValor, total); strcpy(ultimoDoc, doc);
    }
    free(cfe); free(b64); free(sig);
    responder(sessao, r.s); free(r.s);
    return resposta;
}

const char *AtivarSAT(int sessao, int sub, const char *cod, const char *cnpj, int uf) {
    registrar("AtivarSAT", sessao);
    if (codigo[0] && strcmp(codigo, cod) != 0) return basica(sessao, "04001", "Codigo de ativacao invalido");
    if (cnpj == NULL || strlen(cnpj) != 14) return basica(sessao, "04003", "CNPJ do contribuinte invalido");
    snprintf(codigo, sizeof codigo, "%s", cod); cuf = uf;
    return basica(sessao, "04000", "Ativado corretamente");
}
const char *ComunicarCertificadoICPBRASIL(int sessao, const char *cod, const char *cert) {
    int e = verificar(cod); registrar("ComunicarCertificadoICPBRASIL", sessao);
    if (e) return falha(sessao, 5, e);
    if (cert == NULL || strstr(cert, "CERTIFICATE") == NULL) return falha(sessao, 5, 10);
    return basica(sessao, "05000", "Certificado transmitido com sucesso");
}
const char *EnviarDadosVenda(int sessao, const char *cod, const char *dados) {
    registrar("EnviarDadosVenda", sessao); return venda(sessao, cod, dados, 0);
}
const char *TesteFimAFim(int sessao, const char *cod, const char *dados) {
    registrar("TesteFimAFim", sessao); return venda(sessao, cod, dados, 1);
}
const char *CancelarUltimaVenda(int sessao, const char *cod, const char *chave, const char *dados) {
    char t[4096], nova[48], dEmi[9], hEmi[7], ts[15], *b64, caixa[16] = "", cnpj[32] = "", signAC[400] = "", emit[1024] = "", dest[48] = "<dest/>", *canc, *sig;
    const char *p; time_t now = time(NULL);
    int e = verificar(cod); registrar("CancelarUltimaVenda", sessao);
    if (e) return falha(sessao, 7, e);
    if (ultimaVenda == NULL || chave == NULL || strlen(chave) < 44 || strcmp(chave + strlen(chave) - 44, ultimaChave) != 0)
    {
        snprintf(t, sizeof t, "%06d|07007|0000|Chave de acesso nao corresponde a ultima venda|||", sessao);
        return responder(sessao, t);
    }
    valor(dados, NULL, "CNPJ", cnpj, sizeof cnpj); valor(dados, NULL, "numeroCaixa", caixa, sizeof caixa);
    valor(dados, NULL, "signAC", signAC, sizeof signAC);
    if (ultimoDoc[0]) snprintf(dest, sizeof dest, strlen(ultimoDoc) == 14 ? "<dest><CNPJ>%s</CNPJ></dest>" : "<dest><CPF>%s</CPF></dest>", ultimoDoc);
    if ((p = strstr(ultimaVenda, "<emit>")) != NULL) snprintf(emit, sizeof emit, "%.*s", (int) (strstr(p, "</emit>") + 7 - p), p);
    strftime(dEmi, sizeof dEmi, "%Y%m%d", localtime(&now)); strftime(hEmi, sizeof hEmi, "%H%M%S", localtime(&now));
    strftime(ts, sizeof ts, "%Y%m%d%H%M%S", localtime(&now));
    ncfe++;
    snprintf(nova, 45, "%.20s59%s%06d%.6s", ultimaChave, NSERIE, ncfe, ultimaChave + 37);
    memcpy(nova + 2, dEmi + 2, 4); nova[43] = dv11(nova); nova[44] = 0;
    /* QR fields of the cancellation: its key|timestamp|value|document of the sale */
    snprintf(t, sizeof t, "%s|%s|%s|%s", nova, ts, ultimoValor, ultimoDoc); sig = assinar(t);
    snprintf(t, sizeof t, "<CFeCanc><infCFe Id=\"CFe%s\" chCanc=\"CFe%s\" versao=\"0.07\"><dEmi>%s</dEmi><hEmi>%s</hEmi><ide><cUF>%02d</cUF>"
             "<cNF>%.6s</cNF><mod>59</mod><nserieSAT>%s</nserieSAT><nCFe>%06d</nCFe><dEmi>%s</dEmi><hEmi>%s</hEmi><cDV>%c</cDV>"
             "<CNPJ>%s</CNPJ><signAC>%s</signAC><assinaturaQRCODE>%s</assinaturaQRCODE><numeroCaixa>%s</numeroCaixa></ide>%s%s<total><vCFe>%s</vCFe></total></infCFe></CFeCanc>",
             nova, ultimaChave, dEmi, hEmi, cuf, nova + 37, NSERIE, ncfe, dEmi, hEmi, nova[43], cnpj, signAC, sig, caixa, emit, dest, ultimoValor);
    b64 = base64(t);
    canc = malloc(strlen(b64) + strlen(sig) + 256);
    sprintf(canc, "%06d|07000|0000|Cupom cancelado com sucesso + conteudo CF-e-SAT cancelado.|||%s|%s|CFe%s|%s|%s|%s", sessao, b64, ts, nova, ultimoValor, ultimoDoc, sig);
    free(sig); free(b64); free(ultimaVenda); ultimaVenda = NULL;
    responder(sessao, canc); free(canc);
    return resposta;
}
const char *ConsultarSAT(int sessao) { registrar("ConsultarSAT", sessao); return basica(sessao, "08000", "SAT em operacao"); }
const char *ConsultarStatusOperacional(int sessao, const char *cod) {
    char t[1024], ts[15]; time_t now = time(NULL); int e = verificar(cod);
    registrar("ConsultarStatusOperacional", sessao);
    if (e) return falha(sessao, 10, e);
    strftime(ts, sizeof ts, "%Y%m%d%H%M%S", localtime(&now));
    snprintf(t, sizeof t, "%06d|10000|Resposta com Sucesso.|||%s|%s|%s|00:00:00:00:00:00|%s|%s|%s|%s|CONECTADO|ALTO|"
             "4 GB|1 MB|%s|01.00.00|0.07|%06d|%s|%s|%s|%s|20250101|20300101|%d",
             sessao, NSERIE, rede[0], rede[1], rede[2], rede[3], rede[4], rede[5], ts, ncfe, ultimaChave[0] ? ultimaChave : "0", ultimaChave[0] ? ultimaChave : "0", ts, ts, bloqueado);
    return responder(sessao, t);
}
const char *ConsultarNumeroSessao(int sessao, const char *cod, int consultada) {
    int i, e = verificar(cod); registrar("ConsultarNumeroSessao", sessao);
    if (e) return falha(sessao, 11, e);
    for (i = 0; i < SESSOES; i++)
        if (sessaoResp[i] && sessaoNum[i] == consultada) { free(resposta); resposta = strdup(sessaoResp[i]); return resposta; }
    return basica(sessao, "11003", "Sessao nao existe");
}
static int ipv4(const char *s) {
    int a, b, c, d; char resto;
    return sscanf(s, "%d.%d.%d.%d%c", &a, &b, &c, &d, &resto) == 4 && (a | b | c | d) >= 0 && (a | b | c | d) <= 255;
}
const char *ConfigurarInterfaceDeRede(int sessao, const char *cod, const char *config) {
    char novo[6][64]; int i, e = verificar(cod); registrar("ConfigurarInterfaceDeRede", sessao);
    if (e) return falha(sessao, 12, e);
    if (config == NULL || strstr(config, "<config>") == NULL) return falha(sessao, 12, 10);
    for (i = 0; i < 6; i++) valor(config, NULL, redeTags[i], novo[i], sizeof novo[i]);
    /* IPFIX takes the addresses given; DHCP and PPPoE get theirs from the network (loopback here) */
    if (strcmp(novo[0], "IPFIX") == 0) { for (i = 1; i < 6; i++) if (!ipv4(novo[i])) return falha(sessao, 12, 10); }
    else if (strcmp(novo[0], "DHCP") == 0 || strcmp(novo[0], "PPPoE") == 0) { for (i = 1; i < 6; i++) strcpy(novo[i], i == 2 ? "255.0.0.0" : "127.0.0.1"); }
    else return falha(sessao, 12, 10);
    memcpy(rede, novo, sizeof rede);
    return basica(sessao, "12000", "Rede Configurada com Sucesso");
}
const char *AssociarAssinatura(int sessao, const char *cod, const char *cnpjs, const char *assinatura) {
    char t[256]; int e = verificar(cod); registrar("AssociarAssinatura", sessao);
    if (e) return falha(sessao, 13, e);
    if (cnpjs == NULL || strlen(cnpjs) != 28 || assinatura == NULL || strlen(assinatura) != 344)
        snprintf(t, sizeof t, "%06d|13002|0000|Erro na vinculacao do AC|||", sessao);
    else
        snprintf(t, sizeof t, "%06d|13000|0000|Assinatura do AC Registrada|||", sessao);
    return responder(sessao, t);
}
const char *AtualizarSoftwareSAT(int sessao, const char *cod) {
    int e = verificar(cod); registrar("AtualizarSoftwareSAT", sessao);
    return e ? falha(sessao, 14, e) : basica(sessao, "14000", "Software Atualizado com Sucesso");
}
const char *ExtrairLogs(int sessao, const char *cod) {
    char t[64], *b64; buf r = { 0 }; int e = verificar(cod);
    registrar("ExtrairLogs", sessao);
    if (e) return falha(sessao, 15, e);
    b64 = base64(log_txt);
    snprintf(t, sizeof t, "%06d|15000|0000|Transferencia completa||", sessao); adds(&r, t); adds(&r, b64);
    free(b64); responder(sessao, r.s); free(r.s);
    return resposta;
}
const char *BloquearSAT(int sessao, const char *cod) {
    int e = verificar(cod); registrar("BloquearSAT", sessao);
    if (e) return falha(sessao, 16, e);
    bloqueado = 1; return basica(sessao, "16000", "Equipamento SAT bloqueado com sucesso.");
}
const char *DesbloquearSAT(int sessao, const char *cod) {
    int e = codigo[0] == 0 ? 2 : (cod == NULL || strcmp(cod, codigo) != 0);
    registrar("DesbloquearSAT", sessao);
    if (e) return falha(sessao, 17, e);
    bloqueado = 0; return basica(sessao, "17000", "Equipamento SAT desbloqueado com sucesso.");
}
const char *TrocarCodigoDeAtivacao(int sessao, const char *cod, int opcao, const char *novo, const char *conf) {
    int e = verificar(cod); registrar("TrocarCodigoDeAtivacao", sessao);
    if (e) return falha(sessao, 18, e);
    if (opcao != 1 && opcao != 2) return falha(sessao, 18, 10);
    if (novo == NULL || conf == NULL || strcmp(novo, conf) != 0 || strlen(novo) < 8)
        return basica(sessao, "18002", "Codigo de ativacao novo e confirmacao nao conferem");
    snprintf(codigo, sizeof codigo, "%s", novo);
    return basica(sessao, "18000", "Codigo de ativacao alterado com sucesso.");
}
