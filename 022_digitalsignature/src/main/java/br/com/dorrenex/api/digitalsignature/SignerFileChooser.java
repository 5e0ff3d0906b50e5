package br.com.dorrenex.api.digitalsignature;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File picker shown when no source file is given. Without a display (headless) there is no one
 * to choose, and the answer is the same as a cancelled dialog: null.
 */
public class SignerFileChooser {

	public static File choosePDF() {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Selecione o arquivo a ser assinado");
		chooser.setFileFilter(new FileNameExtensionFilter("Arquivos PDF (*.pdf)", "pdf"));
		chooser.setAcceptAllFileFilterUsed(true);
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}
}
