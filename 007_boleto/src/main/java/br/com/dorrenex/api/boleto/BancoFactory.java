/*
 * Picks the bank-specific calculator for a boleto. get asks each bank class, in a fixed order,
 * whether it accepts the bank value held in DadosBoleto. It builds the first class that does and
 * passes it that same DadosBoleto. MakerProxy then calls calculate on the returned object and
 * turns a null result into an L2Exception.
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
import br.com.dorrenex.api.boleto.bancos.Itau;
import br.com.dorrenex.api.boleto.bancos.Safra;
import br.com.dorrenex.api.boleto.bancos.Santander;
import br.com.dorrenex.api.boleto.bancos.Sicredi;
import br.com.dorrenex.api.boleto.bancos.Unicred091;
import br.com.dorrenex.api.boleto.bancos.Unicred136;
import br.com.dorrenex.api.boleto.bancos.Unicreds099;
import br.com.dorrenex.api.boleto.model.Banco;
import br.com.dorrenex.api.boleto.model.DadosBoleto;

public class BancoFactory {
	
	/**
	 * Returns null when no bank class accepts boleto.getBanco(). A null boleto throws
	 * NullPointerException at the first check.
	 */
	public static Banco get(DadosBoleto boleto) {
		// Declared as BancoCore so that every branch can assign its bank class; the method hands
		// it back as a Banco.
		BancoCore banco = null;
		// Order matters because the chain stops at the first isCompatible that returns true. If
		// two classes accept the same bank value, the one tested earlier wins and the later one is
		// never reached.
		if ( CaixaEconomica.isCompatible(boleto.getBanco()) ) {
			banco = new CaixaEconomica(boleto);
		} else
		if ( Bradesco.isCompatible(boleto.getBanco()) ) {
			banco = new Bradesco(boleto);
		} else
		if ( Itau.isCompatible(boleto.getBanco()) ) {
			banco = new Itau(boleto);
		} else
		if ( Santander.isCompatible(boleto.getBanco()) ) {
			banco = new Santander(boleto);
		} else
		if ( BancoDoBrasil.isCompatible(boleto.getBanco()) ) {
			banco = new BancoDoBrasil(boleto);
		} else
		if ( Bancoob.isCompatible(boleto.getBanco()) ) {
			banco = new Bancoob(boleto);
		} else
		if ( BancoDoNordeste.isCompatible(boleto.getBanco()) ) {
			banco = new BancoDoNordeste(boleto);
		} else
		if ( Banrisul.isCompatible(boleto.getBanco()) ) {
			banco = new Banrisul(boleto);
		} else
		if ( HSBC.isCompatible(boleto.getBanco()) ) {
			banco = new HSBC(boleto);
		} else
		if ( Sicredi.isCompatible(boleto.getBanco()) ) {
			banco = new Sicredi(boleto);
		} else
		if ( Unicred136.isCompatible(boleto.getBanco()) ) {
			banco = new Unicred136(boleto);
		} else
		if ( Unicred091.isCompatible(boleto.getBanco()) ) {
			banco = new Unicred091(boleto);
		} else
		if ( Unicreds099.isCompatible(boleto.getBanco()) ) {
			banco = new Unicreds099(boleto);
		} else
		if ( Safra.isCompatible(boleto.getBanco()) ) {
			banco = new Safra(boleto);
		} else
		if ( Banese.isCompatible(boleto.getBanco()) ) {
			banco = new Banese(boleto);
		} else
		if ( Ailos.isCompatible(boleto.getBanco()) ) {
			banco = new Ailos(boleto);
		} else
		if ( Cresol.isCompatible(boleto.getBanco()) ) {
			banco = new Cresol(boleto);
		} else
		if ( Abc.isCompatible(boleto.getBanco()) ) {
			banco = new Abc(boleto);
		} else
		if ( Daycoval.isCompatible(boleto.getBanco()) ) {
			banco = new Daycoval(boleto);
		}
		// Still null here when every isCompatible test was false, since no branch assigns a
		// default.
		return banco;
	}
	
}
