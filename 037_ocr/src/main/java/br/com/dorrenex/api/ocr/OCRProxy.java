package br.com.dorrenex.api.ocr;

/**
 * Prove a API do OCR
 */
interface OCRProxy {

	public abstract String l2sOCRextrairTextoSimples(String imagePath, String idioma) throws Exception;

}
