// Stand-in for the PagSeguro 2.x Java library: the buyer.
package br.com.uol.pagseguro.domain;

public class Sender {
	private String name;
	private String email;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
}
