/*
 * Verifies CMS signed data. The streaming path reads the signed content through a BouncyCastle
 * CMSSignedDataParser and copies it to an output stream or discards it. It then builds one
 * RisultatiVerifica per signer and fills each through Verifyutil.LeggiRisultati with the signature
 * and timestamp policies and the check flags. The whole array is pushed onto the caller's
 * PilaRisultatiVerifica. A separate helper builds an in-memory CMSSignedData from DER or from
 * PEM/Base64 text, and timestamp matching is passed straight to Verifyutil.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.CTUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class verifier 
{
	/**
	 * Takes every policy and check flag from parameters, and the string flags count as enabled
	 * only when equal to 1. No reference date, signing time or byte range is passed, CAdES
	 * verification is allowed, and the input is not treated as PDF.
	 */
	public static CMSSignedDataParser streamDesecure(String filefirmato,String documentosbustato,PilaRisultatiVerifica risultati) throws Exception 
	{
        FileInputStream in = new FileInputStream(filefirmato);
		FileOutputStream out = new FileOutputStream(documentosbustato);

		CMSSignedDataParser parser= streamDesecure(in, out, risultati,parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA,null,parameters.SYSTEM_DATE,parameters.PAR_ENABLECRLCHECK.equals("1"),parameters.PAR_CERTIFICATECHECK.equals("1"),parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,parameters.PAR_FORMATCHECK.equals("1"),parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,null,null,true,false );
		try 
		{
				// Closes both files after verification, when the returned parser has already
				// consumed the content.
				if (in!=null) in.close();
				if (out!=null) out.close();
		}
		catch (Exception e){}
		return parser;
	}
	public static CMSSignedDataParser streamDesecure(InputStream in,OutputStream out,PilaRisultatiVerifica risultati,String pol_firma,String pol_marca, Date data,int rif_date,boolean check_crl,boolean controlla_certificato,int timestamp_must_be_present,boolean formatcheck, int SigningTimeMustBePresent, Date signingtime,ArrayList<Long> br,boolean verifica_cades_consentita,boolean isPdf) throws Exception 
	{
			// A null policy falls back to the configured default.
			if(pol_firma==null) pol_firma=parameters.PAR_POLICY_FIRMA;
			if(pol_marca==null) pol_marca=parameters.PAR_POLICY_MARCA;
			BufferedInputStream bis = new BufferedInputStream(in,parameters.PAR_STREAMBUFFERSIZE);
	        // Digest calculators are looked up under the provider name BC.
	        CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), bis);
		    return streamDesecure( parser,out, risultati, pol_firma,pol_marca, data, rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, SigningTimeMustBePresent, signingtime, br, verifica_cades_consentita,isPdf);
	 }

	private static CMSSignedDataParser streamDesecure(CMSSignedDataParser parser,OutputStream contentdata,PilaRisultatiVerifica risultati,String pol_firma,String pol_marca, Date data, int rif_date, boolean check_crl,boolean controlla_certificato,int timestamp_must_be_present,boolean formatcheck, int SigningTimeMustBePresent, Date signingtime,ArrayList<Long> br,boolean verifica_cades_consentita,boolean isPdf) throws Exception 
	{
		 // The content must be read to its end, by copying or draining, before the parser can give
		 // the signer infos below.
		 InputStream ins = parser.getSignedContent() .getContentStream();
		 
		 if(contentdata!=null)
		 {
				try 
				{
					int len;
					byte[] buffer = new byte[parameters.PAR_STREAMBUFFERSIZE];
					// A read or write failure is printed and logged but not rethrown, and
					// contentdata is closed here only when copying succeeds.
					len  = ins.read(buffer);
			        
					while(len!=-1)
			        {
						contentdata.write(buffer,0,len);
						
						len  = ins.read(buffer);
			        }
					contentdata.close();
				}
				catch(Exception e){e.printStackTrace();CTLog.log2("Errore di lettura dei dati dal file firmato");}
		}
		else
		{
         parser.getSignedContent() .drain();
		}
   	          
		Store certstore = parser.getCertificates();
		SignerInformationStore signers = parser.getSignerInfos();
		Collection                 cs = signers.getSigners();
		Iterator                  it1 = cs.iterator();
		
		// The array has one slot per signer, filled by i in iterator order.
		int size = cs.size();
		RisultatiVerifica[] risultativerifica= new RisultatiVerifica[size];
		
		
		int i=0;
		while (it1.hasNext())
		{
		        SignerInformation signer = (SignerInformation)it1.next();
				risultativerifica[i] = new RisultatiVerifica();
		        risultativerifica[i].setSignerInformation(signer);
		        if(isPdf) risultativerifica[i].setIsPdf(true);
		        if(br!=null) risultativerifica[i].setByteRange(br);
		        // When CAdES verification is not allowed, the result is marked with verification
		        // type 1 before the checks run.
		        if(verifica_cades_consentita==false) risultativerifica[i].setTipoVerifica(1);
		        Verifyutil.LeggiRisultati(signer,risultativerifica[i], certstore, data,rif_date,pol_firma, pol_marca,check_crl,controlla_certificato,timestamp_must_be_present,formatcheck,SigningTimeMustBePresent,signingtime);
	                
	            i++;
		}
		
		// All signers' results go onto the stack as one array, so data with no signers pushes an
		// empty array.
		risultati.pushRisultati(risultativerifica);
		return parser;
	}
	/**
	 * With controlla_b64 the whole stream is buffered and its first byte decides between DER and
	 * PEM/Base64; without it, the stream is parsed directly as DER.
	 */
	public static CMSSignedData getCMSSigneDataDERFormat (InputStream is,boolean controlla_b64) throws Exception
	{
          CMSSignedData sig = null;          
          byte[] buffer = null;
          if(controlla_b64)
          {

        	  byte b[]=CTUtil.getBytesFromIs(is,0);
	          boolean isDer = isDerEnc(b);
	          if(isDer)
	          {
	        	  try
	        	  {
	        		 sig = new CMSSignedData(b);
		          }
	        	  catch(Exception e){throw new MalformedDataException("Errore di decodifica del der",e);}
	        	  
	        	  
	          }
	          else
	          {
				  ByteArrayInputStream bis = new ByteArrayInputStream(b);
	
				  
	              // PEM text is reduced to its Base64 body, which is then decoded to the DER
	              // bytes.
	              ByteArrayOutputStream bos = CTUtil.pemToB64(bis);

	              Base64 base64Decoder = new Base64();

	              
	              try
	              {
	            	  buffer = base64Decoder.decode(bos.toByteArray());
	              }
	              catch (Exception e){throw new MalformedDataException("Formato di firma non riconosciuto",e);}
		          try
		          {
		        	  sig = new CMSSignedData(buffer);
		          }
		          catch (Exception e){throw new MalformedDataException("Formato di firma non riconosciuto: "+e.getMessage());}
	          }
        	  
          }
          else
          {
        	  try 
        	  {
          		sig = new CMSSignedData(is);
      		  } 
              catch (ClassCastException cce)
              {
          		throw new MalformedDataException( "Expected a CMS Signed Data", cce);
              }
              catch (CMSException e) 
              {
          		throw new MalformedDataException("Formato di firma non riconosciuto: "+e.getMessage());
              }
        	  
          }
          return sig;
	}
	public static boolean isDerEnc(byte[] buffer)
	{
		boolean result = false;
        // 0x30 is the ASN.1 SEQUENCE tag that starts a DER-encoded ContentInfo; any other first
        // byte, listed or not, returns false.
        switch ((int) buffer[0]) {
            case 0x30:
            	return true;
            case -1:
            case -95:
            case 0:
            	 return false;
            default:
        }
        return result;
	}
	/**
	 * Passes all arguments unchanged to Verifyutil.
	 */
	public static void verificaCorrispondenzaMarca(byte [] documento,RisultatiVerificaMarca risultati,TimeStampToken tsToken,boolean is_hash) throws Exception 
	{
		 Verifyutil.verificaCorrispondenzaMarca( documento, risultati, tsToken,is_hash) ;
	}
}
