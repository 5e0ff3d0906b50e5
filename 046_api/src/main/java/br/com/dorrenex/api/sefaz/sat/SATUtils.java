/*
 * Checks whether a string looks like a device reply: more than ten pipe-separated fields, with the
 * first three being 6, 5 and 4 characters long.
 */
package br.com.dorrenex.api.sefaz.sat;

public class SATUtils
{
   public static boolean isRespostaSAT(String resposta) {
      String[] campos = resposta.split("\\|");
      if( campos.length > 10 && campos[0].length() == 6 && campos[1].length() == 5 && campos[2].length() == 4 )
         return true;
      return false;
   }
}
