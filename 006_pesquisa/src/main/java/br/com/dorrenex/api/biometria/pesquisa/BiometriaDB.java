/*
 * Keeps fingerprint templates in a SQLite table and mirrors every stored row into an in-memory
 * matching engine obtained from MakerProxy, so searches never touch the database. The constructor
 * builds the engine, opens or creates the file and loads all rows into the engine, keyed by the
 * row id. `query` asks the engine for a matching id. `add` first searches and returns an existing
 * match; otherwise it inserts the template, reads back the new id and registers the template under
 * that id. Table keys and engine ids must stay in step, because the ids a search returns are table
 * keys.
 */
package br.com.dorrenex.api.biometria.pesquisa;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BiometriaDB {
	private static final String TABLE_NAME = "L2_BIO_DIGITAL";
	private Object dbEngine;
	private String templateFormato;
	private Connection connection;
	/**
	 * Shared formatter for log timestamps and the dh_cadastro text column.
	 */
	private static final SimpleDateFormat SDF_CANONICO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public BiometriaDB(String templateFormato, int tolerancia) {
		this.templateFormato = templateFormato;
		dbEngine = MakerProxy.l2sBiometriaInit(tolerancia);
		init();
	}

	public void init() {
		connect();
		try {
			loadDB();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void connect() {
		try {
			// The file name comes from the format, so "ISO" opens "ISO-v1.db" relative to the
			// working directory, creating it if absent.
			connection = DriverManager.getConnection("jdbc:sqlite:" + templateFormato + "-v1.db");
			System.out.println("Conexão realizada.");
			
			Statement statement = connection.createStatement();
			// AUTOINCREMENT keeps ids increasing and not reused, which `add` relies on when it
			// reads back the newest id.
			statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, digital VARCHAR, dh_cadastro TEXT)");
			System.out.println("Banco inicializado.");
		} catch (SQLException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void loadDB() throws SQLException {
		System.out.println("Acessando os dados...");

		PreparedStatement stmt = connection.prepareStatement("select * from " + TABLE_NAME);
		
		ResultSet result = stmt.executeQuery();
		int contador = 0;
		System.out.println("Lendo as digitais:");
		
		while (result.next()) {
			Integer id = result.getInt("ID");
			String digital = result.getString("DIGITAL");
			contador++;
			// Prints "." for each template accepted by the engine and "X" for each rejected one,
			// wrapping every 60 rows; a bad row does not stop the load.
			System.out.print(addDigital(id, digital) ? "." : "X");
			if (0 == contador % 60) {
				System.out.print("\n");
			}
		}
		System.out.println("\n" + contador + " - Digitais carregadas.");
	}

	/**
	 * Swallows any engine error and reports it as false, so one unreadable stored template only
	 * skips that row.
	 */
	private boolean addDigital(Integer id, String digital) {
		try {
			MakerProxy.l2sBiometriaAddTemplate(dbEngine, id, digital);
			return true;			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
	}

	public int query(String digital) throws L2Exception {
		int ret = internalQuery(digital);
		// -1 is also returned after a search failure, so that case logs both the failure and "not
		// found".
		if (ret == -1) {
			log("Digital não encontrada.");
		}
		return ret;
	}
	
	private int internalQuery(String digital) throws L2Exception {		
		int ret = -1;
		try {
			ret = MakerProxy.l2sBiometriaIdentificar(dbEngine, digital);
		} catch (IOException e) {
			e.printStackTrace(System.err);
			log("Falha na pesquisa da digital.");
		}
		return ret;
	}
	
	private void log(String msg){
		System.out.println(SDF_CANONICO.format(new Date()) + " " + msg);
	}

	public int add(String digital) throws L2Exception {
		int idEncontrado = internalQuery(digital);
		// Only positive ids count as a match; the -1 not-found result falls through to the insert.
		if (idEncontrado>0){
			return idEncontrado;
		}
		try {
			int id=-1;
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO "+TABLE_NAME+" (digital, dh_cadastro) VALUES (?, ?)")) {
			insert.setString(1, digital);
			insert.setString(2, SDF_CANONICO.format(new Date()));
			int result = insert.executeUpdate();
			if (result > 0) {
				try (Statement select = connection.createStatement();
						ResultSet rs = select.executeQuery("SELECT id FROM "+TABLE_NAME+" ORDER BY id DESC LIMIT 1")) {
				if (rs.next()) {
					id = rs.getInt(1);
					// Registering the template in the engine right after the insert lets the next
					// query find it without a reload.
					MakerProxy.l2sBiometriaAddTemplate(dbEngine, id, digital);
				}
				}
			}
			}
			// Stays -1 when the insert changed no rows or the id read-back returned nothing.
			return id;
		}
		catch (Exception e){
			e.printStackTrace();
			return -1;
		}
	}
}
