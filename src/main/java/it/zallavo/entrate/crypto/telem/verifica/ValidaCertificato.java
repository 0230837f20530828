package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;
import it.zallavo.entrate.crypto.telem.verifica.model.FIRMAEUROPEA;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * Checks one certificate against the policies in a "|"-separated list, trying each association of
 * a policy (profile class, cert store folder) until one accepts it. The outcome is written into
 * the caller's result object.
 */
public class ValidaCertificato {


	private Certificato certificato = null;
	private X509Certificate cert = null;
	private String policy;
	private Date data = null;
	private Date signingtime = null;
	private Date verificarispettoa = null;
	/**
	 * 42 means CRL checking follows parameters.PAR_ENABLECRLCHECK. 50 forces it on and 51 forces
	 * it off. The constructors that take a boolean set 50 or 51.
	 */
	private int crl_check = parameters.UNKNOWN_CRL_CHECK;

	public ValidaCertificato(X509Certificate x509, String policy, Date data_)
					throws Exception {
		// Rebuilds the certificate from its encoded bytes. The four-argument constructor with
		// signing time at 88 keeps the caller's object instead.
		cert = CertificateUtils.makeX509Cert(x509.getEncoded());
		  // A null date means "now". The validation date verificarispettoa starts equal to it.
		  if(data_ == null) {
				  data = new Date();
		  }
		  else {
				  data = data_;
		  }
		  this.policy = policy;
		  signingtime = null;
		  verificarispettoa = data;
	}

	public ValidaCertificato(X509Certificate x509, String policy, Date data_, boolean  _check_crl)
	throws Exception {
		cert = CertificateUtils.makeX509Cert(x509.getEncoded());
		 this.policy = policy;

		 if(data_ == null) {
				 data = new Date();
		 }
		 else {
				  data = data_;
		 }
		  signingtime = null;
		  verificarispettoa = data;


		  if(_check_crl)
			  crl_check =parameters.CRL_CHECK_ENABLED;
		  else
			  crl_check =parameters.CRL_CHECK_DISABLED;

		  CTLog.log4("Sto validando il certificato rispetto alla data " + verificarispettoa + " e Signing time: " + signingtime);
	}

	public ValidaCertificato(X509Certificate x509, String policy, Date data_, Date signingtime, boolean  _check_crl, String _threadId)
					throws Exception {
		cert = CertificateUtils.makeX509Cert(x509.getEncoded());
				 if(data_ == null) {
						 data = new Date();
				 }
				 else {
						  data = data_;
				 }

	          this.policy = policy;
	          this.signingtime = signingtime;
	          verificarispettoa = data;


		if(_check_crl)
			crl_check =parameters.CRL_CHECK_ENABLED;
		else
			crl_check =parameters.CRL_CHECK_DISABLED;

	}

	public ValidaCertificato(X509Certificate x509, String policy, Date data_, Date signingtime, boolean  _check_crl)
	throws Exception {
			cert = x509;
	         if(data_ == null) {
	                  data = new Date();
	         }
	         else {
	                   data = data_;
	         }

	              this.policy = policy;
	              this.signingtime = signingtime;
	              verificarispettoa = data;


	         // Azzardiamo la crl check
	          if(_check_crl)
	                   crl_check =parameters.CRL_CHECK_ENABLED;
	          else
	                 crl_check =parameters.CRL_CHECK_DISABLED;
	}


	/**
	 * className is resolved inside the model package. getConstructor needs an exact match, so
	 * argClasses must list the declared parameter types.
	 */
	static Object createInstance(String className, Class[] argClasses, Object[] args)
		throws Exception
		{
	  // Ottiene il riferimento alla classe voluta
	  Class<?> c = Class.forName("it.zallavo.entrate.crypto.telem.verifica.model."+className);

	  // Ottiene L'oggetto costruttore con il numero di parametri
	  // complessi determinati da argClasses.
	  Constructor<?> ct = c.getConstructor(argClasses);

	  // Esegue il costruttore
	  return ct.newInstance(args);
	}



	public int eseguiControlli(Object risultati)
					throws Exception {

		return eseguiControlli(risultati, true, null);
	}

	public int eseguiControlli(Object risultati, X509CRL crl)
					throws Exception {

		return eseguiControlli(risultati, true, crl);
	}

	/**
	 * The stream is parsed into a CRL before any check runs, so a parse failure throws before the
	 * result object is touched.
	 */
	public int eseguiControlli(Object risultati, InputStream crl)
	throws Exception {
		X509CRL crl_= CRLUtils.makeX509CRL(crl);
		int ret =  eseguiControlli(risultati, true, crl_);
		crl_ = null;
		return ret;
	}

	/**
	 * Every token must start with "VER_", and a single bad token rejects the whole list.
	 * "VER_A|VER_B" gives {VER_A, VER_B}, while "VER_A|X" gives null. An empty policy gives a
	 * zero-length array, and a null policy makes StringTokenizer throw.
	 */
	public String [] getPolicies() throws Exception{
		StringTokenizer st = null;
		  st = new StringTokenizer(policy,"|");
		  int count = st.countTokens();
		  String[] policies = new String[count];
		  for(int i=0;i<count;i++) {
		       String elem = st.nextToken();
		       if(elem.startsWith("VER_")) {
		           policies[i]=elem;
		       }
		       else {
			            CTLog.log2("ERRORE GRAVE: Policy errata: " + elem);
			            policies = null;
					    break;
		       }

		   }
		  return policies;
	}

	/**
	 * Returns 108 or 3 on setup errors and 0 otherwise. The validation verdict itself is only in
	 * the result object.
	 */
	public int eseguiControlli(Object risultati, boolean all_checks, X509CRL crl)
					throws Exception {

		String hex = CertificateParse.getSubjectKeyIdAsString(cert);

		if(hex == null) {
			hex = "skinontrovato";
			CTLog.log3("SKI non individuato nel cert utente");
		}

		if(cert == null) {
			return parameters.CERTIFICATE_NULL;
		}
		
		Risultati ris = null;
		

		String certificato_con_err_formato = "";
		String cartella_cs_certificato_con_err_formato="";
		String policy_certificato_con_err_formato = "";

		int iret = 0;

		   if(cert == null) {
			   CTLog.log2("ERRORE: certificato NULL");
		       return 1;
		   }

		   String[] policies = getPolicies();

		   if(policies == null) {
			   CTLog.log2("ERRORE: problemi nella lettura della policy " + policy);
			   return parameters.POL_NULL;
		   }
		   boolean trovata_CA_buona = false;
		   boolean abilita_crl = false;
		   switch(crl_check) {
		        case parameters.UNKNOWN_CRL_CHECK:
					         // Usa la configurazione dei parametri
			                 if(parameters.PAR_ENABLECRLCHECK.equals("1"))
			                	 abilita_crl = true;
			                 else
			                	 abilita_crl=false;
					         break;
		         case parameters.CRL_CHECK_ENABLED: // forza il controllo lasciando = true
		        	         abilita_crl = true;
		        	         break;
		         case parameters.CRL_CHECK_DISABLED: // disabilita il controllo
		        	         abilita_crl = false;
				             break;

				 // Di default la verifica si adegua alla configurazione dei parametri
				 default:
	                 if(parameters.PAR_ENABLECRLCHECK.equals("1"))
	                	 abilita_crl = true;
	                 break;
		   }

		   // all_checks false means "CRL check only", which is meaningless if CRL checking is off.
		   if(!all_checks && !abilita_crl) {
		         throw new Exception("Only check on crl is required, but crl check is disabled");
		   }

		 int pol_len = policies.length;
		 int ass_len =0;


		 boolean esci= false;
		   // Stops at the first association that accepts the certificate. Result 3 (esci) aborts
		   // both loops.
		   for(int k=0;k<pol_len && !trovata_CA_buona ;k++) {
			     Object ass [] = CertStorePool.getAssociazione(policies[k]);

			     if(ass == null) {
			    	 CTLog.log3("Policy " + policies[k] + " non e' corretta");
			    	 return parameters.POL_NULL;
			     }
			     ass_len = ass.length;
			     String classe_java = "";
			     String cartella_cs = "";

			     int result =1;

			     for(int i=0;i<ass_len;i++ )
			     {
			            classe_java = ((String []) ass[i] )[0];
			            cartella_cs = ((String []) ass[i] )[1];

						if(cartella_cs == null) {
							CTLog.log2("ERRORE: cartella cs NULL");
							return parameters.POL_NULL;
						}

						if(classe_java == null) {
							CTLog.log2("ERRORE: classe java NULL");
							return parameters.POL_NULL;
						}

						CTLog.log5("Sto provando a validare il certificato " + hex + " come " + classe_java + " e certstore " + cartella_cs);

						// The result object is chosen once, on the very first attempt, and reused
						// by every later attempt. For an array, slot 0 is filled with a timestamp
						// result when the array's runtime type is RisultatiVerificaMarca[],
						// otherwise with a RisultatiVerifica.
						if((k==0)&&(i==0)) {
							if(risultati instanceof  Risultati[]) {
								if(risultati instanceof RisultatiVerificaMarca[]) {
								     ((Risultati []) risultati)[0]= new RisultatiVerificaMarca();
								}
								else
									 ((Risultati []) risultati)[0]= new RisultatiVerifica();

								ris = ((Risultati []) risultati)[0];
							}
							else
							   ris = (Risultati) risultati;
						}

							ris.setVerificaRispettoA(verificarispettoa);
							ris.setSignerDN(cert.getSubjectX500Principal().getName(X500Principal.RFC2253, CertificateParse.DNprops));
							ris.setIssuerDN(cert.getIssuerX500Principal().getName(X500Principal.RFC2253, CertificateParse.DNprops));


						 result = trovaCAAdattaAProfiloCertificato(ris,  all_checks,  crl,  classe_java,  cartella_cs,  abilita_crl,  false, policies[k], hex) ;

			        switch(result) {
					    case 0:
					    	  trovata_CA_buona = true;
					    	if(certificato!=null) {
					               CTLog.log3("Profilo certificato corretto rispetto alla CA " + certificato.getIssuer_id());
					    	}
					    	else {
					    		   CTLog.log3("Profilo certificato corretto ");
					    	}


					           break;
					   case 1:
						                  // Results are reset between attempts so each CA starts
						                  // clean. Only the last association of the last policy
						                  // keeps its details for the caller. With one policy and
						                  // one association nothing is reset.
						                  if((ass_len>1)||(pol_len>1)) {
						                         if(k!=pol_len-1)
						                                ris.reset();
						                         else
						                        	 if(i!=ass_len-1)
							                                ris.reset();
						                  }


						                 // On the last policy, if any earlier CA matched but with
						                 // the wrong profile, signer trust is forced to 0 with
						                 // code 92.
						                 if((k==pol_len-1)&&(!ris.getNonConformeAProfilo().equals(""))){
												ris.getVerifyChecks().setSignerTrustCheck(0);
												ris.getVerifyChecks().setSignerTrustCodeCheck(parameters.NO_COMPLIANT_PROFILE_FOUND);
						                	 }

					                        break;
					     case 2: // Profilo del certificato non conforme a quello previsto dalla CA emettitrice

					            if((ass_len>1)||(pol_len>1)) {
			                                if(k!=pol_len-1)
			                                       ris.reset();
			                                else
			                               	        if(i!=ass_len-1)
				                             		     ris.reset();
			                       }
					            // Remembers the last CA that issued the certificate with a
					            // non-matching profile, for the rerun after the loops.
					            policy_certificato_con_err_formato= policies[k];
					            CTLog.log5("Profilo del certificato " + hex + " non conforme a quello previsto dalla CA emettitrice");
					            certificato_con_err_formato = classe_java;
					            cartella_cs_certificato_con_err_formato =  cartella_cs;
					            ris.addNonConformeAProfilo(classe_java);
					            break;

					     case 3:
					        	      esci = true;
					        	      break;
					}

			        if(esci==true)
			    	     break;

			        if(trovata_CA_buona)
			    	 break;
			} // end for associazioni
		    if(trovata_CA_buona)
		        break;
			CTLog.log5("Profilo certificato non valido rispetto a " + classe_java +"," + cartella_cs);
			if(esci==true) {
			    break;
			}

	   }// end for k

	    if(ris!=null)
	      ris.setSignerCert(cert);


		   // When several candidates were tried and none accepted, validation is repeated against
		   // the remembered mismatched CA. This way the result carries that CA's full findings,
		   // still marked untrusted (code 92).
		   if((esci==false)&&(!trovata_CA_buona)&&
				   ((ass_len>1)||(pol_len>1)))
		     {
			   // Fuori dal ciclo non ho trovato una buona ca e non ho trovato una ca che mi ha
			   // Certificato comunque
			   // Eseguo ora il metodo che da' per scontato che non siamo riusciti a validare
			   // il certificato perche' non valido (ad es certificato scaduto)
			   if(!ris.getNonConformeAProfilo().equals("")) {
				      Checks vc= null;
				      vc  = ris.getVerifyChecks();
				      if((certificato_con_err_formato!=null)&&(!certificato_con_err_formato.equals("")))
							{
							  CTLog.log3("E' stata individuata una CA che ha emesso il certificato ma non con il profilo richiesto. Eseguo di nuovo la validazione del certificato rispetto a questa CA");
							  trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, certificato_con_err_formato, cartella_cs_certificato_con_err_formato, abilita_crl, true, policy_certificato_con_err_formato, hex) ;
							  vc.setSignerTrustCodeCheck(parameters.NO_COMPLIANT_PROFILE_FOUND);
							  vc.setSignerTrustCheck(0);
							}
			   }
		   } // end if

	          return iret;

	}

	public int trovaCAAdattaAProfiloCertificato(Risultati ris,
			boolean all_checks, X509CRL crl,
			String classe_java,
			String cartella_cs,
			boolean abilita_crl, boolean eseguito_read_info, String policy, String hex) throws Exception {



		boolean verifica_con_cert_path=false;
		int result=0;

	    Class argClasses[] = {
	            X509Certificate.class,
	            String.class,
	            Boolean.class
	        };


	    Object o = null;

	     try {
	         // Any failure to build the profile class counts as result 1, so the caller moves on
	         // to the next association.
	         o = createInstance(classe_java, argClasses, new Object [] {cert, cartella_cs, new Boolean(abilita_crl)});
	      }catch(Exception e) {
	    	   e.printStackTrace();
	    	   CTLog.log2("Non e' stato possibile creare " + classe_java + ": " + e.getMessage());
	    	   return 1;
	      }

	      // esegui reads this field, so it must be set before esegui runs.
	      certificato = (Certificato) o;

		 int iret =0;

       if(all_checks) {
    	   if(ris instanceof RisultatiVerifica) {
               if(((RisultatiVerifica) ris).getCertPath()!=null) {
             	 verifica_con_cert_path=true;
               }
               else {
             	verifica_con_cert_path=false;
               }
   		 }

   		 	// The cert path is used only for non-timestamp results that carry one. If the path
   		 	// search returns 1, it falls back to plain CA search and clears the flag, so
   		 	// revocation later uses the issuer certificate.
   		 	if((verifica_con_cert_path == true)&&(!(ris instanceof RisultatiVerificaMarca))){
   		 	                   certificato.setId(hex);
   		 	                   iret  = certificato.trovaCAValidaNelCertPathEValidaCert(ris);
   		 	                   if(iret==1) {
   		 	                	   iret  = certificato.trovaCAValida(ris, null);
   		 	                	   verifica_con_cert_path=false;
   		 	                   }
   			}
   			else {
   					// In questo ramo non abbiamo verifica col path quindi andiamo di standard
   					// ossia restiamo al ramo precedente.
   					certificato.setId(hex);
   				   iret = certificato.trovaCAValida(ris, null);
   			}

       }

       // 87 and 88 still go on to the checks below. They fail the attempt only when the
       // certificate lacks the verified-signature policy (see 524).
       boolean ca_non_valida = ((iret==parameters.CA_CERTIFICATE_EXPIRED) || (iret==parameters.CA_CERTIFICATE_NOT_YET_VALID));



       // Only 0, 92, 87 and 88 proceed; any other code rejects this CA.
       if(((iret!=0)&&(iret!=parameters.NO_COMPLIANT_PROFILE_FOUND)&&(iret!=parameters.CA_CERTIFICATE_EXPIRED)&&
    		   (iret!=parameters.CA_CERTIFICATE_NOT_YET_VALID))) {
    	          result = 1;

       }
       else {
                    // Estraggo certificato CA
					    	java.security.cert.X509Certificate certAuthority = ris.getIssuerCert();

					    	ris.setTipoCertificato(classe_java);

							boolean firmaverificata = false;

							if(certificato instanceof FIRMAEUROPEA) {
								// Leggo policy entro il certificato
								String [] exts = CertificateParse.getCertificatePolicyId(cert);
								if(exts!=null) {
									if(exts!=null) {
										// Controllare prima se le estensioni ci sono
										Checks vc = null;
										vc = ris.getVerifyChecks();
										for(int i=0;i<exts.length;i++) {
											    // With this policy OID the certificate is judged at
											    // the signing time. Only CA expiry is checked, and
											    // CRL is recorded as passed with code 107.
											    if(exts[i].equals("1.3.76.16.3")){
												   firmaverificata = true;

												   if(ris instanceof RisultatiVerifica)
													   ((RisultatiVerifica) ris).setFirmaverificata(true);

												  if(signingtime!=null) {
													// La data da utilizzare per controllare se il certificato e' valido
													  // e' il signing time
													  verificarispettoa = signingtime;
													  ris.setVerificaRispettoA(verificarispettoa);

													  // In questo caso per quanto riguarda la verifica di validita' e' sufficiente
													  // Controllare la CA
													  Certificato.readInfo(ris, cert);

													  eseguito_read_info= true;

													  iret = certificato.checkCAExpiration(certAuthority, ris);
													  if(iret==0) {
														   vc.setCRLCheck(0);
														   vc.setCRLCodeCheck(parameters.CERTIFICATE_FIRMA_VERIFICATA);
													  }
													  else {
														   CTLog.log3("certificato CA scartato perche' scaduto");
											    		    result = 1;
													  }

												  }
												  else {
													   vc.setCRLCheck(1);
											    	   vc.setCRLCodeCheck(parameters.UNDEFINED_SIGNING_TIME);
											    	   CTLog.log3("ERRORE: per il certificato di firma verificata e' necessario il signingtime ");
											    	   // 3 makes eseguiControlli stop trying further CAs.
											    	   result = 3;
												  }
												  break;
											   }
											}
										}
								}
							}

							if((firmaverificata==false)&&(ca_non_valida==true))
								    result = 1; // CA non valida e certificato non di firma verificata

							if(result == 0) {
								// Qua entriamo sia nel caso in cui non sia ftpa o sia firma verificata ma vi e' trust
								 boolean is_ok  = false;

						         // Certificates with the verified-signature policy never run the
						         // CRL step.
						         if(firmaverificata)
						        		 is_ok = esegui(ris, false, all_checks, crl, verifica_con_cert_path, firmaverificata, hex);
						             else
						            	 is_ok =esegui(ris, abilita_crl, all_checks, crl, verifica_con_cert_path, firmaverificata, hex);

						         if(is_ok==false)
									 {
									  iret = 1;
								    }

							 	   Checks vc = ris.getVerifyChecks();

							 	   //  Con questa controllo che non vi siano errori di formato. Evidentemente questi errori erano
							 	   // stati trovati ma una ca alla fine ha dato il certificato in modo piu' o meno regolare
							 	   int errors = vc.erroriFormatoCertificato();
							 	   // Leftover format errors turn the attempt into a profile
							 	   // mismatch (2), so the caller keeps searching.
							 	   if(errors==0){
							 		          // Qua entriamo nel caso in cui vi sia la firma verificata e siamo andati gia' a fare il checkCAExpiration
							 		          // (la quale si e' conclusa con successo) o meno
							 		          result = 0;

							 	   }
								    else {
									    result = 2;
									    CTLog.log3("Il certificato presenta errori di formato. Profilo non corretto");
								    }
						 }


       } // end else


       return result;
	}



	    /**
	     * Returns true only when the CRL and revocation steps give 0. With CRL disabled it always
	     * returns true.
	     */
	    public boolean esegui(Risultati risultati, boolean abilita_crl, boolean all_checks, X509CRL crl, boolean verifica_con_cert_path, boolean firmaverificata, String hex)
					throws Exception {



				boolean ok = true;
				boolean ret = true;


				/*
				 * Indipendentemente dal fatto che i controlli della CA siano andati a buon fine o meno
				 * andiamo a fare i controlli del certificato
				 */

				if(all_checks) {
					CTLog.log3("Richiesta la validazione del formato del certificato");
					   certificato.Check(risultati);
				}

				int iret = 0;


			 if(abilita_crl)
					{
				      risultati.setCrlCheckRequired(true);

				      // Se la marca che sto controllando e' del timestamp utente allora
				      // La validita' della crl rispetto alla data va vista con la data della marca e
				      // non quella del signingtime in quanto a sua volta la marca risale a prima della firma,
				      // quindi la crl potrebbe essere scaduta nel frattempo se utilizzassi il signingtime
				      if(risultati instanceof RisultatiVerificaMarca) {
				    	  // For timestamp results, the CRL date is the signing time or the
				    	  // timestamp date. The data field stays changed afterwards.
				    	  if(firmaverificata==true)
				    		     data = risultati.getSigningTime();
				    	  else
				                 data = ((RisultatiVerificaMarca) risultati).getDataMarca();
				      }
				      else {
				    	  // In questo caso data e' sempre rispetto alla data verificarispettoa impostata in ValidaCertificato
				      }

					   // A supplied CRL must first pass date and store validation, then issuer
					   // matching against the certificate. Revocation is read only if both return
					   // 0.
					   if(crl!=null) {
						      iret = GestioneAccessoCRL.crlValidation(cert, null,
						    		  crl,
						    		  crl.getIssuerDN().toString(),
						    		  new Date(data.getTime()),
						    		  certificato.getCertstore(), false, null);

						   if(iret==0) {
							   iret = GestioneAccessoCRL.crlValidationIssuerDN(crl, crl.getIssuerDN().toString(), cert);
						   }
	 				}
					if(iret==0) {

						// lo stato di revoca si legge per la firma europea o per un certificato in corso di validita'
						 int tmpres = risultati.getVerifyChecks().getCertificateValidityCodeCheck();

						 // Revocation is read only for FIRMAEUROPEA or when the validity code is
						 // 0.
						 if((certificato instanceof FIRMAEUROPEA) || (tmpres==0))
						 {
									java.security.cert.X509Certificate authority = null;
									boolean is_ca=false;
									CTLog.log3("Richiesta la validazione dello stato di revoca del certificato");
									if(verifica_con_cert_path) {
									      authority =  ((RisultatiVerifica) risultati).getFirst_cert_in_certpath();
									      CTLog.log5("Controllo stato revoca del certificato " + hex + " rispetto alla prima subca " + CertificateParse.getSubjectKeyIdAsString(authority));
									      iret = certificato.readStatus(cert, authority, risultati, crl, is_ca);
	
									}else {
										  authority = risultati.getIssuerCert();
										  iret = certificato.readStatus(cert, authority, risultati, crl, is_ca);
									}
						 }
					}
				 }
				else {
			            	   risultati.setCrlCheckRequired(false);
			            }

			   boolean res = ok && ret &&(iret==0);
			   return res;
	}
}
