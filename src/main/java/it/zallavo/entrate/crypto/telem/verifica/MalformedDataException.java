/*
 * Checked exception that keeps its message in errore and can carry an underlying exception, which
 * getHiddenException returns (null when none was given).
 */
package it.zallavo.entrate.crypto.telem.verifica;

public class MalformedDataException extends Exception {

 private Exception hiddenException_ = null;
 String errore = "";
   
 public MalformedDataException(String error, Exception excp) 
 { 
  super(error); 
  errore = error;
  hiddenException_ = excp;
 }

 public MalformedDataException(String error) 
 { 
  super(error);
  errore = error;
 } 
 
 public Exception getHiddenException() {
  return hiddenException_;
 }
}
