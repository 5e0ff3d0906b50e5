/*
 * Picks the CNAB implementation for a bank code and a layout size (240 or 400) by testing each
 * bank's isCompatible in a fixed order, so the first matching bank decides. The result is a new
 * CNABIntf, null for Banrisul and HSBC, or an L2Exception for combinations that are not handled.
 * modelo is read only for Bancoob 240.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.bancos.Abc;
import br.com.dorrenex.api.boleto.bancos.BancoDoBrasil;
import br.com.dorrenex.api.boleto.bancos.BancoDoNordeste;
import br.com.dorrenex.api.boleto.bancos.Bancoob;
import br.com.dorrenex.api.boleto.bancos.Banrisul;
import br.com.dorrenex.api.boleto.bancos.Bradesco;
import br.com.dorrenex.api.boleto.bancos.CaixaEconomica;
import br.com.dorrenex.api.boleto.bancos.Daycoval;
import br.com.dorrenex.api.boleto.bancos.HSBC;
import br.com.dorrenex.api.boleto.bancos.Inter;
import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.bancos.Safra;
import br.com.dorrenex.api.boleto.bancos.Santander;
import br.com.dorrenex.api.boleto.bancos.Sicredi;
import br.com.dorrenex.api.utils.L2Exception;

public class CNABFactory
{
  public static CNABIntf get(String banco, int cnab, String modelo)
    throws L2Exception
  {
    if (CaixaEconomica.isCompatible(banco))
    {
      // Any layout other than 240, such as 400 or 0, gives the 400 implementation.
      if (cnab == 240) {
        return new CNAB240CEF();
      }
      return new CNAB400CEF();
    }
    // Bradesco and Itau ignore the layout number and always get their 400 implementation.
    if (Bradesco.isCompatible(banco)) {
      return new CNAB400Bradesco();
    }
    if (Itau.isCompatible(banco)) {
      return new CNAB400Itau();
    }
    if (Santander.isCompatible(banco))
    {
      // For Santander only layout 240 is rejected; every other value gets the 400 implementation.
      if (cnab == 240) {
        throw new L2Exception("Modelo não suportado: " + banco + ", CNAB: " + cnab);
      }
      return new CNAB400Santander();
    }
    if (BancoDoBrasil.isCompatible(banco))
    {
      if (cnab == 240) {
        return new CNAB240BB();
      }
      return new CNAB400BB();
    }
    if (Bancoob.isCompatible(banco))
    {
      if (cnab == 240) {
        // Bancoob 240 is the only branch that passes modelo on, here to CNAB240Bancoob.get.
        return CNAB240Bancoob.get(modelo);
      }
      return new CNAB400Bancoob();
    }
    if (BancoDoNordeste.isCompatible(banco)) {
      return new CNAB400BancoDoNordeste();
    }
    if (Banrisul.isCompatible(banco)) {
      // Returns null instead of throwing; MakerProxy reports a null handler as an unsupported
      // bank.
      return null;
    }
    if (HSBC.isCompatible(banco)) {
      return null;
    }
    if (Sicredi.isCompatible(banco))
    {
      // Sicredi with any layout other than 400 falls through to the final exception.
      if (cnab == 400) {
        return new CNAB400Sicredi();
      }
    }
    else
    {
      // Safra ignores the layout. Abc accepts 240 or 400, and Daycoval and Inter accept only 400.
      // Other layouts reach the final exception.
      if (Safra.isCompatible(banco)) {
        return new CNAB400Safra();
      }
      if (Abc.isCompatible(banco))
      {
        if (cnab == 240) {
          return new CNAB240Abc();
        }
        if (cnab == 400) {
          return new CNAB400Abc();
        }
      }
      else if (Daycoval.isCompatible(banco))
      {
        if (cnab == 400) {
          return new CNAB400Daycoval();
        }
      }
      else if (Inter.isCompatible(banco)) {
        if (cnab == 400) {
          return new CNAB400Inter();
        }
      }
    }
    // Reached for unknown bank codes and for Sicredi, Abc, Daycoval or Inter with a layout they do
    // not handle.
    throw new L2Exception("Banco não suportado: " + banco + ", CNAB: " + cnab);
  }
}
