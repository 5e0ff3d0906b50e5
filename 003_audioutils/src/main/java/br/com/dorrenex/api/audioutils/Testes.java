package br.com.dorrenex.api.audioutils;

import com.jcraft.jogg.SyncState;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Testes {

	public static void main(String[] args) throws Exception {

		System.out.println("--INICIO--");
		
        // Referencing SyncState fails with NoClassDefFoundError if the jogg library is missing.
        System.out.println(SyncState.class.getName());
        
        // Timing covers the whole call, including the first-run extraction on Windows.
        long v_timeInicio = System.currentTimeMillis();
        // A null ffmpegPath lets MakerProxy choose the converter by operating system.
        boolean sucesso = MakerProxy.l2sAudioUtilsConverteAudioTo(
        		"C:\\Users\\usuario\\Downloads\\WhatsApp Ptt 2021-09-20 at 18.14.23.mpeg",
        		"C:\\temp\\audio-x1.mp3", 
        		"mp3", null);
        long v_timeFim = System.currentTimeMillis();
        System.out.println("Duração: "+(v_timeFim - v_timeInicio)+"ms. Sucesso: "+sucesso);
        
        System.out.println("--FIM--");
	}
	
	/**
	 * The outcome is reported only on stdout. Nothing is returned, and the checked exceptions are
	 * caught here.
	 */
	public static void convertFileToAIFF(String in,String out){
		  File inFile;
		  File outFile;
		  try {
		    // new File throws NullPointerException for a null path, and the catch below relies on
		    // that.
		    inFile = new File(in);
		    outFile = new File(out);
		  } catch(NullPointerException e) {
		    System.out.println("Error: one of the  ConvertFileToAIFF parameters is null!");
		    return;
		  }
		  try { //test if already AIFF
		    AudioFileFormat formatFile=AudioSystem.getAudioFileFormat(inFile);
		    // An input that is already AIFF writes no output file.
		    if(formatFile.getType() != AudioFileFormat.Type.AIFF) {
		      //if not try to convert to AIFF
		      try (AudioInputStream streamIn = AudioSystem.getAudioInputStream(inFile)) {
		      if(AudioSystem.isFileTypeSupported(AudioFileFormat.Type.AIFF,streamIn)) {
		        //if AIFF is a supported output type, write from streamIn to fileOut
		        AudioSystem.write(streamIn,AudioFileFormat.Type.AIFF,outFile);
		        System.out.println("Successfully made AIFF file, " + outFile.getPath()
		            + ", from " + formatFile.getType() + " file, " + inFile.getPath() + ".");
		        streamIn.close();
		      } else {
		        //otherwise AIFF is not a supported file type
		        System.out.println("Warning: AIFF conversion of " + inFile.getPath() + " is not currently supported by AudioSystem.");
		      }
		      }
		    } else {//input file is already AIFF !!
		      System.out.println("Input file " + inFile.getPath() + " is AIFF. Conversion is unnecessary.");
		    }
		  } catch(UnsupportedAudioFileException e) {
		    //inFile does not point to audio file recognized by AudioSystem
		    System.out.println("Error: " + inFile.getPath() + " is not a supported audio file type!");
		  } catch(IOException e) {
		    //could not read inFile
		    System.out.println("Error: failure attempting to read " + inFile.getPath() + "!");
		  }
		}

}
