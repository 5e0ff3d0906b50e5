/*
 * Chooses a bank implementation for a boleto by testing each bank class's static isCompatible, in
 * a fixed order, against the bank code read from the DadosBoleto. It then builds the first class
 * that matches, passing it that same data. Because the tests form one if/else-if chain, only one
 * object is ever built. If two classes accepted the same code, the earlier branch would win.
 */
package br.com.dorrenex.api.boleto;

import br.com.dorrenex.api.boleto.bancos.Abc;
import br.com.dorrenex.api.boleto.bancos.Ailos;
import br.com.dorrenex.api.boleto.bancos.BancoCore;
import br.com.dorrenex.api.boleto.bancos.BancoDoBrasil;
import br.com.dorrenex.api.boleto.bancos.BancoDoNordeste;
import br.com.dorrenex.api.boleto.bancos.Bancoob;
import br.com.dorrenex.api.boleto.bancos.Banese;
import br.com.dorrenex.api.boleto.bancos.Banrisul;
import br.com.dorrenex.api.boleto.bancos.Bradesco;
import br.com.dorrenex.api.boleto.bancos.CaixaEconomica;
import br.com.dorrenex.api.boleto.bancos.Cresol;
import br.com.dorrenex.api.boleto.bancos.Daycoval;
import br.com.dorrenex.api.boleto.bancos.HSBC;
import br.com.dorrenex.api.boleto.bancos.Inter;
import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.bancos.Safra;
import br.com.dorrenex.api.boleto.bancos.Santander;
import br.com.dorrenex.api.boleto.bancos.Sicredi;
import br.com.dorrenex.api.boleto.bancos.Unicred091;
import br.com.dorrenex.api.boleto.bancos.Unicred136;
import br.com.dorrenex.api.boleto.bancos.Unicreds099;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;

// Retorna a implementação de banco compatível com o código do banco do boleto (ou null se nenhuma for compatível)
public class BancoFactory
{
	/**
	 * The argument must not be null, since getBanco() is called on it for each test. The code is
	 * re-read in every branch rather than cached.
	 */
	public static Banco get(DadosBoleto db)
	{
		// Declared as BancoCore but returned as Banco. It stays null when no branch matches, and
		// that is what gives the null result.
		BancoCore bc = null;
		// Compatibility is checked before construction, so the constructors of banks that don't
		// match never run.
		if(CaixaEconomica.isCompatible(db.getBanco()))
		{
			bc = new CaixaEconomica(db);
		}
		else if(Bradesco.isCompatible(db.getBanco()))
		{
			bc = new Bradesco(db);
		}
		else if(Itau.isCompatible(db.getBanco()))
		{
			bc = new Itau(db);
		}
		else if(Santander.isCompatible(db.getBanco()))
		{
			bc = new Santander(db);
		}
		else if(BancoDoBrasil.isCompatible(db.getBanco()))
		{
			bc = new BancoDoBrasil(db);
		}
		else if(Bancoob.isCompatible(db.getBanco()))
		{
			bc = new Bancoob(db);
		}
		else if(BancoDoNordeste.isCompatible(db.getBanco()))
		{
			bc = new BancoDoNordeste(db);
		}
		else if(Banrisul.isCompatible(db.getBanco()))
		{
			bc = new Banrisul(db);
		}
		else if(HSBC.isCompatible(db.getBanco()))
		{
			bc = new HSBC(db);
		}
		else if(Sicredi.isCompatible(db.getBanco()))
		{
			bc = new Sicredi(db);
		}
		else if(Unicred136.isCompatible(db.getBanco()))
		{
			bc = new Unicred136(db);
		}
		else if(Unicred091.isCompatible(db.getBanco()))
		{
			bc = new Unicred091(db);
		}
		else if(Unicreds099.isCompatible(db.getBanco()))
		{
			bc = new Unicreds099(db);
		}
		else if(Safra.isCompatible(db.getBanco()))
		{
			bc = new Safra(db);
		}
		else if(Banese.isCompatible(db.getBanco()))
		{
			bc = new Banese(db);
		}
		else if(Ailos.isCompatible(db.getBanco()))
		{
			bc = new Ailos(db);
		}
		else if(Cresol.isCompatible(db.getBanco()))
		{
			bc = new Cresol(db);
		}
		else if(Abc.isCompatible(db.getBanco()))
		{
			bc = new Abc(db);
		}
		else if(Daycoval.isCompatible(db.getBanco()))
		{
			bc = new Daycoval(db);
		}
		else if(Inter.isCompatible(db.getBanco()))
		{
			// A new bank needs its import and a branch in this chain. Where the branch goes
			// matters only if its accepted codes overlap another bank's.
			bc = new Inter(db);
		}
				
		return bc;
	}
}
