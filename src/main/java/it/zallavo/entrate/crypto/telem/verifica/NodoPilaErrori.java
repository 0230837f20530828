package it.zallavo.entrate.crypto.telem.verifica;

/**
 * 
 * 
 *         Questa classe e' destinata a gestire una lista di risultati di
 *         verifica.
 * 
 */
class NodoPilaErrori
{
   /**
    * One level of the stack. next points to the older node, previous to the newer one.
    */
   Errors[] info;
   NodoPilaErrori next, previous;
}
