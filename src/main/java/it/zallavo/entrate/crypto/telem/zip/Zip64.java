/*
 * Compresses a single file into a new ZIP archive with one DEFLATED entry named after the input
 * file, using commons-compress with Zip64 extensions always written. The three-argument zip64
 * calls the four-argument one with level 1, best compression. The four-argument one validates the
 * paths, maps the level to a Deflater constant, streams the file into the entry, and logs an
 * Adler-32 checksum, sizes and compression figures. Return codes are 0 for success, 2 for rejected
 * paths with errmsg[0] set, and 1 for an exception.
 */
package it.zallavo.entrate.crypto.telem.zip;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

/**
 * Zip the fileinput
 * note:fileout shall not be the same of fileinput and vice versa
 */
public class Zip64 {
	
	private static final int EXIT_OK = 0;
	private static final int EXIT_BAD_INPUT = 2;
	private static final int EXIT_ERR = 1;
	
	public static final int BUFFER_SIZE = 4096;
	
	/**
	 * Zip the fileinput with BEST COMPRESSION
	 * @param fileinput
	 * @param fileout
	 * @param errmsg
	 * @return code
	 */
	@SuppressWarnings("unchecked")
	public int zip64( final String fileinput,final String fileout, final String errmsg[]) {
		
		int level=1;
		int iret = zip64(fileinput,fileout, level, errmsg);
		return iret;
		
	}
	/**
	 * Zip the fileinput
	 * @param fileinput
	 * @param fileout
	 * @param level=0 NO COMPRESSION; 
	 *             =1 BEST COMPRESSION; 
	 *             =2 BEST SPEED; 
	 *             others value =DEFAULT COMPRESSION
	 * @param errmsg
	 * @return code
	 */
	@SuppressWarnings("unchecked")
	public int zip64( final String fileinput,final String fileout, final int level, final String errmsg[]) {
		
		 int iret = EXIT_ERR;
		
		 File infile = new File(fileinput);
		 
		 // A missing input passes this check; it then fails when FileInputStream opens it, which
		 // the catch turns into code 1.
		 if (infile.exists() && !infile.isFile()) {
			 String msg = infile.getAbsolutePath() + " is not a file";
			 errmsg[0] =  msg ;
			 CTLog.log1(msg);
			 return  EXIT_BAD_INPUT;
		  }
		 File outfile = new File(fileout);
		 
		 if (outfile.exists() && !outfile.isFile()) {
			  String msg = outfile.getAbsolutePath() + " is not a file";
			  CTLog.log1(msg);
			  errmsg[0] =  msg ;
			  iret = EXIT_BAD_INPUT;
			  return iret;
		  }
		 
		 // File.equals compares the path names as given, so two different spellings of the same
		 // file are not caught here.
		 if (infile.equals(outfile))
		 {
			  String msg ="Input ed Output file must not be the same";
			  errmsg[0] =  msg ;
			  CTLog.log1(msg);
			  iret = EXIT_BAD_INPUT;
			  return iret;
		 }
		 
		int livello_comp;
		String descrizione_liv_comp = null;
		
			// Example: level 2 maps to Deflater.BEST_SPEED, and any value outside 0 to 2, such as
			// 5, falls to DEFAULT_COMPRESSION.
			switch(level){
			case (0) : {
			
				livello_comp = Deflater.NO_COMPRESSION;
				 descrizione_liv_comp = " NO_COMPRESSION";
				 break;
			}
			case (1) : {
				
				livello_comp=Deflater.BEST_COMPRESSION;
				 descrizione_liv_comp = "BEST_COMPRESSION";
				 break;
			}
			case (2) : {
				
				livello_comp=Deflater.BEST_SPEED;
				descrizione_liv_comp = "BEST_SPEED";
				break;
				
			}
			 default : {
				 livello_comp=Deflater.DEFAULT_COMPRESSION;
				 descrizione_liv_comp = "DEFAULT_COMPRESSION";
				 break;
			 }
		 }
		
		
		
		FileOutputStream dest = null;
		FileInputStream fi = null;
		try {
					 long initTime=System.currentTimeMillis();
					 // The output file is opened, and any existing content is discarded, before
					 // the input is opened.
					 dest = new FileOutputStream(fileout);
					
					 // The checksum wraps the raw file stream, so it covers the compressed archive
					 // bytes as written, not the original file content.
					 CheckedOutputStream checksum = new
					 CheckedOutputStream(dest, new Adler32());
					
					 ZipArchiveOutputStream zipOutput = new ZipArchiveOutputStream
							 (new BufferedOutputStream(checksum));
					 
					 //To use zip64
					 zipOutput.setUseZip64(Zip64Mode.Always );
					 
					 long size = infile.length();
					 
					 byte[] data = new byte[BUFFER_SIZE];
					
					 fi = new FileInputStream(infile);
					
					 BufferedInputStream origin = new BufferedInputStream(fi,BUFFER_SIZE);
					
					 String entryname = infile.getName();
					 String msg = "Adding: " + entryname;;
					 System.out.println( msg);
					 CTLog.log3(msg);
					
					 ZipArchiveEntry entry = new ZipArchiveEntry(entryname);
					 
					 entry.setSize(size);
					 
					 entry.setMethod(ZipArchiveEntry.DEFLATED);
					 
					 zipOutput.setLevel(livello_comp );//0..9, -1  := default compression. 
									//0 := no compression, 9 := best compression
					
					 msg = "Livello di compressione applicato: "+ descrizione_liv_comp;
					 CTLog.log3(msg );
					 
					 zipOutput.putArchiveEntry(entry);
					
					 int count;
					 while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						 zipOutput.write(data, 0, count);
					 }
					 origin.close();
					
					 zipOutput.closeArchiveEntry();
					
					 // Closing the archive writes the central directory and flushes through to the
					 // file, which is why the lengths and checksum are read only after this call.
					 zipOutput.close( );
					
					 long endTime   = System.currentTimeMillis();
					
					 msg =  "Checksum: " + checksum.getChecksum().getValue();
					 CTLog.log3( msg );
					 msg =  "Original file lenght: " + (infile.length());
					 CTLog.log3( msg );
					 msg =  "Zipped file lenght: " + (outfile.length());
					 CTLog.log3( msg );
					 
					 // Example: a 1000-byte input zipped to 400 bytes gives a ratio of (1 - 0.4) *
					 // 100 = 60% and a compression factor of 2.5. An empty input makes this float
					 // division by zero give a ratio of negative infinity rather than throwing.
					 float ratio =  1 - ((float) outfile.length() / (float) infile.length());
					 ratio *= 100;
					 msg =  "Compression ratio: "+Float.toString(ratio )+"%" ;
					 CTLog.log3( msg );
					
					 float perc =  ((float) infile.length() / (float) outfile.length());
					 
					 msg =  "Compression: "+ Float.toString( perc);
					 CTLog.log3( msg );
					 
					 msg =  "Time to execute: "+(endTime-initTime)+" ms." ;
					 CTLog.log3( msg ) ;
					
					 iret = EXIT_OK;
					 return iret;
				} catch (Exception e) {
					e.printStackTrace();
					return iret;
				} finally {
					// Both streams are closed quietly whether or not an exception occurred; on
					// success they are already closed through origin and zipOutput.
					IOUtils.closeQuietly(fi, dest);
				}
		 
		
	
	}
}
