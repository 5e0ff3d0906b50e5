/* STAND-IN for the Bematech mp2032/mp2064 printer library (a device SDK that can't be had here).
 * Only the functions BematechNFiscal declares. The port given to IniciaPorta is a file: every call
 * appends what the printer would get (text and command bytes as sent; QR code, bitmap and cut as
 * ESC/POS-like records). Returns 1 for success, 0 on failure, as the callers expect.
 * Build: gcc -shared -fPIC -o libmp2064.so bematech_standin.c */
#include <stdio.h>
#include <string.h>

static FILE *port = NULL;

static int put(const char *buf, int n) {
    if (port == NULL) return 0;
    fwrite(buf, 1, n, port);
    fflush(port);
    return 1;
}
int ConfiguraTaxaSerial(int taxa) { return taxa > 0 ? 1 : 0; }
int ConfiguraModeloImpressora(int modelo) { return modelo >= 0 && modelo <= 8 ? 1 : 0; }
int IniciaPorta(const char *porta) {
    if (port != NULL) fclose(port);
    port = fopen(porta, "ab");
    return port != NULL ? 1 : 0;
}
int FechaPorta(void) {
    if (port != NULL) fclose(port);
    port = NULL;
    return 1;
}
int BematechTX(const char *tx) { return put(tx, (int) strlen(tx)); }
int FormataTX(const char *tx, int tipo, int italico, int sublinhado, int expandido, int enfatizado) {
    return put(tx, (int) strlen(tx));
}
int ComandoTX(const char *buf, int n) { return put(buf, n); }
int ImprimeBitmap(const char *arquivo, int largura) {
    char rec[1100];
    FILE *f = fopen(arquivo, "rb");
    if (f == NULL) return 0;
    fclose(f);
    snprintf(rec, sizeof rec, "[BITMAP %s]\n", arquivo);
    return put(rec, (int) strlen(rec));
}
int ImprimeCodigoQRCODE(int tamanho, int correcao, int modelo, int tpBuffer, int largura, const char *conteudo) {
    /* GS ( k store / print, as an ESC/POS printer would receive it */
    int len = (int) strlen(conteudo) + 3;
    char store[8] = { 0x1D, 0x28, 0x6B, (char) (len % 256), (char) (len / 256), 0x31, 0x50, 0x30 };
    char print[8] = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
    return put(store, 8) && put(conteudo, len - 3) && put(print, 8);
}
int AcionaGuilhotina(int modo) {
    char cut[2] = { 0x1B, modo == 1 ? 'w' : 'm' };
    return put(cut, 2);
}
