/*
 * Doubly linked list of Errors arrays used both as a stack and as a queue: top is the newest node
 * and head the oldest. next points toward older nodes and previous toward newer ones.
 */
package it.zallavo.entrate.crypto.telem.verifica;

import it.zallavo.entrate.crypto.telem.CTLog;

public class PilaErroriVerifica {

	private NodoPilaErrori top, head;

	public PilaErroriVerifica() {
		top = null;
		head = null;
	}
	
	/**
	 * Requires a non-empty list, because head is dereferenced.
	 */
	public void replaceFirst(Errors[] s) {
		head.info = s;
	}

	public void pushErrori(Errors[] s) {
		NodoPilaErrori n = new NodoPilaErrori();
		n.info = s;
		n.next = top;
		n.previous = null;
		if (head == null && top == null)
		    head = n;
		if (top != null && head != null)
		    top.previous = n;
		top = n;
	}

	/**
	 * Pops the newest element, or returns null when empty.
	 */
	public Errors[] topErrori() {
		if (top == null)
			return null;
		Errors[] temp = top.info;
		if (top.next != null)
			top.next.previous = null;
		top = top.next;
		if (top == null)
			head = null;
		return temp;
	}

	/**
	 * Removes the oldest element from the head end.
	 */
	public Errors[] headErrori() {
		if (head == null)
			return null;
		Errors[] temp = head.info;
		if (head.previous != null)
			head.previous.next = null;
		head = head.previous;
		if (head == null)
			top = null;
		return temp;
	}

	public int numeroElementi() {
		int count = 0;
		NodoPilaErrori p = top;
		while (p != null) {
			count++;
			p = p.next;
		}
		return count;
	}

	public void print() {
		NodoPilaErrori p = top;
		Errors[] temp = null;
		while (p != null) {
			temp = p.info;
			for (int i = 0; i < temp.length; i++) {
				temp[i].print();
				Errors[] temp2 = temp[i].getListCounterSigners();
				if (temp2 != null)
					CTLog.log2("        Size controfirme: " + temp2.length);
			}
			p = p.next;
		}
	}
	
	public boolean vuota() {
		return (top == null && head == null);
	}
	/**
	 * Walks from oldest to newest, pushing each array, so the copy keeps the same order and shares
	 * the arrays.
	 */
	public PilaErroriVerifica copia()
	{
		numeroElementi();
		PilaErroriVerifica ris = new PilaErroriVerifica();
		ris.print();
		NodoPilaErrori p = new NodoPilaErrori();
		for (p = head; p != null; p = p.previous) {
			
			ris.pushErrori(p.info);
			
		}	
		return ris;
	}
}
