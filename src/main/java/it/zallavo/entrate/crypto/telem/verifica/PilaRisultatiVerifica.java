/*
 * Doubly linked list of RisultatiVerifica arrays, one array of parallel signatures per node,
 * usable as a stack from top or as a queue from head. num_elementi is kept in step by push, pop
 * and reset, so numElementi answers without walking the list, while numeroElementi counts the
 * nodes. firmeInErrore and firmeConWarnings walk from oldest to newest and recurse into
 * countersigners.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

/**
 * 
 * 
 *         Questa classe e' destinata a gestire una lista di risultati di
 *         verifica.
 * 
 */
public class PilaRisultatiVerifica {

	private NodoPila top, head;
	private int num_elementi = 0;

	public PilaRisultatiVerifica() {
		top = null;
		head = null;
		num_elementi = 0;
	}
	
	/**
	 * Requires a non-empty list, because head is dereferenced.
	 */
	public void replaceFirst(RisultatiVerifica[] s) {
		head.info = s;
	}
	public void reset()
	{
		top = null;
		head = null;
		num_elementi = 0;
	}

	/**
	 * The new node becomes top. The first push also sets head, and later pushes link the old top
	 * back to the new node through previous.
	 */
	public void pushRisultati(RisultatiVerifica[] s) {
		NodoPila n = new NodoPila();
		n.info = s;
		n.next = top;
		n.previous = null;
		if (head == null && top == null)
		    head = n;
		if (top != null && head != null)
		    top.previous = n;
		top = n;
        num_elementi++;
	}

	/**
	 * Pops the newest element and decrements the counter. Returns null when empty.
	 */
	public RisultatiVerifica[] topRisultati() {
		if (top == null)
			return null;
		RisultatiVerifica[] temp = top.info;
		if (top.next != null)
			top.next.previous = null;
		top = top.next;
		if (top == null)
			head = null;
        num_elementi--;
		return temp;
	}
	
	/**
	 * Peeks at the newest element without removing it, the same as readTop.
	 */
	public RisultatiVerifica[] getRisultati() {
		if (top == null)
			return null;
		RisultatiVerifica[] temp = top.info;
		return temp;
	}
	
	
	public RisultatiVerifica[] readTop() {
		if (top == null)
			return null;
		RisultatiVerifica[] temp = top.info;
		return temp;
	}


	/**
	 * Removes the oldest element. When it was the last one, top is cleared as well.
	 */
	public RisultatiVerifica[] headRisultati() {
		if (head == null)
			return null;
		RisultatiVerifica[] temp = head.info;
		if (head.previous != null)
			head.previous.next = null;
		head = head.previous;
		if (head == null)
			top = null;
        num_elementi--;
		return temp;
	}

    public int numElementi() {
        return num_elementi;
    }
    
	public int numeroElementi() {
		int count = 0;
		NodoPila p = top;
		while (p != null) {
			count++;
			p = p.next;
		}
		return count;
	}

	public void print() {
		int count = 0;
		NodoPila p = top;
		RisultatiVerifica[] temp = null;
		while (p != null) {
			count++;
			temp = p.info;
			CTLog.log4("Firma " + count + ": ");
			for (int i = 0; i < temp.length; i++) {
				CTLog.log4("      Firma parallela " + i + " "
						+ temp[i].toString());
				RisultatiVerifica[] temp2 = temp[i].getListCounterSigners();
				if (temp2 != null)
					CTLog.log4("        Size controfirme: " + temp2.length);
			}
			p = p.next;
		}
	}
	
	public boolean vuota() {
		return (top == null && head == null);
	}
	/**
	 * Copies the list from oldest to newest, so the order is kept. The arrays themselves are
	 * shared, not copied.
	 */
	public PilaRisultatiVerifica copia()
	{
		numeroElementi();
		PilaRisultatiVerifica ris = new PilaRisultatiVerifica();
		ris.print();
		NodoPila p = new NodoPila();
		for (p = head; p != null; p = p.previous) {
			
			ris.pushRisultati(p.info);
			
		}	
		return ris;
	}
	
	public int firmeInErrore() {
		numeroElementi();
		int ris = 0;

		NodoPila p = new NodoPila();
		for (p = head; p != null; p = p.previous) {			
			RisultatiVerifica[] check = p.info;
			if (check != null)
				ris += firmeInErrore(check);			
		}	
		return ris;
	}
	
	public int firmeConWarnings() {
		numeroElementi();
		int ris = 0;

		NodoPila p = new NodoPila();
		for (p = head; p != null; p = p.previous) {			
			RisultatiVerifica[] check = p.info;
			if (check != null)
			ris = ris + firmeConWarnings(check);			
		}	
		return ris;
	}
	
	/**
	 * Counts each signature with at least one error check, including nested countersigners.
	 * Example: two parallel signatures where the first has errors and the second has one failing
	 * countersigner gives 2.
	 */
	private int firmeInErrore(RisultatiVerifica[] ris)
	{
		int ris1 = 0;
		for (int i = 0; i < ris.length; i++) 
		{
			if (ris[i].getVerifyChecks().checksWithErrors() > 0)
				ris1++;
			RisultatiVerifica[] cs = ris[i].getListCounterSigners();
			if (cs != null)
				ris1 += firmeInErrore(cs);				
		}
		return ris1;
	}
	/**
	 * Same recursion as firmeInErrore, but it counts signatures that have at least one warning
	 * check.
	 */
	private int firmeConWarnings(RisultatiVerifica[] ris)
	{
		int ris1 = 0;		
		for (int i = 0; i < ris.length; i++) 
		{
			if (ris[i].getVerifyChecks().checksWithWarnings() > 0)
				ris1++;
			RisultatiVerifica[] cs = ris[i].getListCounterSigners();
			if (cs != null)
				ris1 = ris1 + firmeConWarnings(cs);				
		}
		return ris1;
	}


	public static void main(String[] args) {
		new PilaRisultatiVerifica();
	}
}
