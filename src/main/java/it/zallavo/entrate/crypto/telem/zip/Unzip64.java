/*
 * Extracts a ZIP archive that must hold exactly one file into the given output path, using the
 * commons-compress ZipFile so that Zip64 archives can be read. unZip64 returns 0 on success, 2 for
 * rejected input (input not a regular file, output already present, zero or several file entries)
 * and 1 when an exception occurs. In every non-zero case errmsg[0] receives the message, so the
 * caller must pass an array of at least one element.
 */
package it.zallavo.entrate.crypto.telem.zip;

import it.zallavo.entrate.crypto.telem.CTLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

/**
 * Unzip fileinput into fileoutput  
 *
 */
public class Unzip64 {
	
	private static final int EXIT_OK = 0;
	private static final int EXIT_BAD_INPUT = 2;
	private static final int EXIT_ERR = 1;
	
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Unzip fileinput into fileoutput 
	 * @param fileInput
	 * @param fileOutput
	 * @param errmsg
	 * @return code
	 */
	@SuppressWarnings("unchecked")
	public int unZip64( final String fileInput,final String fileOutput,final String[] errmsg) {
		

			InputStream content = null;
			File infile = new File(fileInput);
			if (!infile.isFile()) {
			    
			    String msg = infile.getAbsolutePath() + " is not a file";
				errmsg[0] =  msg;
			    System.out.println("ERRORE UNZIP: "+errmsg[0]);
			    CTLog.log2(msg);
			    
			    return EXIT_BAD_INPUT;
			}
			
			// The output path is written as a single file, not a directory, and must not exist
			// beforehand so that nothing is overwritten.
			File outdir = new File(fileOutput);
			if (outdir.exists()) {
			    
			    String msg = outdir.getAbsolutePath() + " already exists.";
			    errmsg[0] =  msg;
			    System.err.println(msg);
			    CTLog.log2(msg);
			    
			    return EXIT_BAD_INPUT;
			}
			int numEntries = 0;	
			byte[] data = new byte[BUFFER_SIZE];
			ZipFile zipFile = null;
			
			try {
				 long initTime=System.currentTimeMillis();
				 String entryname = infile.getName();
				 String msg = "Fileinput name: " + entryname;;
				 System.out.println( msg);
				 CTLog.log3(msg);
				 
				 zipFile = new ZipFile(infile);
				 
				 msg = "Fileoutput name: " + fileOutput;
				 System.out.println( msg);
				 CTLog.log3(msg);
				 Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
				 ZipArchiveEntry entry[] = new ZipArchiveEntry[1];
				 while (entries.hasMoreElements()) {
					 entry[0]= entries.nextElement();
					 System.out.println("Name of Extract fille : "+entry[0].getName());
					 Boolean isDir = entry[0].isDirectory();
				      //Se è una directory la salta e legge un nuovo entry
					 if (isDir) {
						 System.out.println( entry[0].getName() + " Ã¨ UNA DIRECTORy");
						 continue;
					 } else {
						 System.out.println( entry[0].getName() + " Ã¨ UN FILE");
					 }
					 
					 // Only file entries are counted; directory entries are skipped and are
					 // neither counted nor written.
					 numEntries++;
					 // Every file entry opens the same output path, so a second entry replaces the
					 // first; the count check after the loop then deletes that output and rejects
					 // the archive.
					 FileOutputStream fos = new FileOutputStream(outdir);
				     
					 content = zipFile.getInputStream(entry[0]);
				     try {
				    	 msg = "Entry name: "+entry[0].getName() ;
						 CTLog.log3(msg);
						 
						 msg = "Entry compressed size: "+entry[0].getCompressedSize() ;
						 System.out.println(msg );
						 CTLog.log3(msg);
				    	 msg = "Entry uncompressed size: "+entry[0].getSize() ;
						 System.out.println(msg );
						 CTLog.log3(msg);
				    	 
				    	 BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
				    	 //write the content to the destination
						 int count;
					     while ((count = content.read(data, 0, BUFFER_SIZE)) != -1) {
					           dest.write(data, 0, count);
					     }
					    
					     dest.flush();
		   			     dest.close();
				     }
				     finally 
				     {
				        // The finally block closes the entry stream and the file stream even when
				        // copying throws; dest has already closed fos on the normal path, and
				        // closing it again has no effect.
				        content.close();
				        fos.close();
				     }
				}
				
				zipFile.close();
				
				//if file are > 1 error
				if(numEntries > 1){
					outdir.delete();
					System.out.println("ERRORE: l'archivio contiene piÃ¹ di file");
					msg = "ERRORE: l'archivio contiene piÃ¹ di un file";
					errmsg[0] =  msg;
				    CTLog.log2(msg);
					return EXIT_BAD_INPUT;
				}else if (numEntries == 0){
					System.out.println("ERRORE: l'archivio non contiene file");
					msg = "ERRORE: l'archivio non contiene file";
					errmsg[0] =  msg;
				    CTLog.log2(msg);
					return EXIT_BAD_INPUT;
				}
				
					
				long endTime   = System.currentTimeMillis();
				System.out.println( msg );
				CTLog.log2( msg );
				 msg =  "Processed "+numEntries+" entries";
				System.out.println( msg ) ;
				CTLog.log2( msg ) ;
				msg =  "Time to execute: "+(endTime-initTime)+" ms."  ;
				System.out.println( msg );
				CTLog.log2( msg );	
				
				return EXIT_OK;
		
		} catch (Exception e) 
		{
			e.printStackTrace();
			CTLog.log2(e.getMessage());
			errmsg[0]=e.getMessage();
			return EXIT_ERR;
		} finally {
			// Closing quietly here covers the exception path; on the normal path the archive was
			// already closed above.
			IOUtils.closeQuietly(zipFile);
		}
			
	}
}
