package it.zallavo.entrate.crypto.telem.verifica;

/**
 *
 * 
 <p>
 * Classe destinata a gestire una lista di risultati di verifica. <br> 
 *
 */
class NodoPila 
{
   /**
    * One level of the stack: parallel signatures. next points to the older node, previous to the
    * newer one.
    */
   RisultatiVerifica[] info;
   NodoPila next,previous;  
   
 }
