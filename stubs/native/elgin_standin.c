/* STAND-IN for the Elgin E1_Impressora01 printer library (a device SDK that can't be had here).
 * Only the functions the E1 interface declares. The connection given to AbreConexaoImpressora is a
 * file: every call appends what the printer would get (text as sent, ESC/POS bytes for cut, feed,
 * QR code and bar code, DirectIO bytes as they are). Returns 0 for success, as the E1 library does,
 * negative on failure.
 * Build: gcc -shared -fPIC -o libE1_Impressora01.so elgin_standin.c */
#include <stdio.h>
#include <string.h>

static FILE *port = NULL;

static int put(const void *buf, int n) {
    if (port == NULL) return -4;
    fwrite(buf, 1, n, port);
    fflush(port);
    return 0;
}
int AbreConexaoImpressora(int tipo, const char *modelo, const char *conexao, int parametro) {
    if (port != NULL) fclose(port);
    port = fopen(conexao, "ab");
    return port != NULL ? 0 : -2;
}
int FechaConexaoImpressora(void) {
    if (port != NULL) fclose(port);
    port = NULL;
    return 0;
}
int InicializaImpressora(void) { char c[2] = { 0x1B, 0x40 }; return put(c, 2); }
int ImpressaoTexto(const char *dados, int posicao, int estilo, int tamanho) {
    return put(dados, (int) strlen(dados));
}
int ImprimeImagem(const char *arquivo) {
    char rec[1100];
    FILE *f = fopen(arquivo, "rb");
    if (f == NULL) return -1;
    fclose(f);
    snprintf(rec, sizeof rec, "[IMAGEM %s]\n", arquivo);
    return put(rec, (int) strlen(rec));
}
int AvancaPapel(int linhas) { char c[3] = { 0x1B, 0x64, (char) linhas }; return put(c, 3); }
int Corte(int avanco) { AvancaPapel(avanco); char c[3] = { 0x1D, 0x56, 0x01 }; return put(c, 3); }
int CorteTotal(int avanco) { AvancaPapel(avanco); char c[3] = { 0x1D, 0x56, 0x00 }; return put(c, 3); }
int ImpressaoQRCode(const char *dados, int tamanho, int nivel) {
    int len = (int) strlen(dados) + 3;
    char store[8] = { 0x1D, 0x28, 0x6B, (char) (len % 256), (char) (len / 256), 0x31, 0x50, 0x30 };
    char print[8] = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
    return put(store, 8) || put(dados, len - 3) || put(print, 8);
}
int ImpressaoCodigoBarras(int tipo, const char *dados, int altura, int largura, int hri) {
    char cmd[4] = { 0x1D, 0x6B, (char) (65 + tipo), (char) strlen(dados) };
    return put(cmd, 4) || put(dados, (int) strlen(dados));
}
int DirectIO(const unsigned char *buffer, int tamanho, unsigned char *retorno, int mostrar) {
    return put(buffer, tamanho);
}
