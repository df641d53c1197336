/*
 * Wraps a list as an endless round-robin iterator: next() walks the list and, when it reaches the
 * end, starts a fresh iterator from the head, so hasNext() stays true as long as the list is
 * non-empty.
 */
package se.jalrelin.nbs.serverclient;

import java.util.Iterator;
import java.util.List;

class CircularIterator implements Iterator
{
	private List myList;
	private Iterator myIterator;

	public CircularIterator(List aList)
	{
		myList = aList;
		myIterator = myList.iterator();
	}

	public Iterator iterator()
	{
		return myList.iterator();
	}

	public int size()
	{
		return myList.size();
	}

	public boolean hasNext()
	{
		return size() > 0;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Synchronized so that concurrent callers share one cursor. Any exception, such as the list
	 * changing under the iterator, makes this return null instead of throwing.
	 */
	public synchronized Object next()
	{
		Object current = null;
		try
		{
			if(myIterator.hasNext())
			{
				current = myIterator.next();
			}
			else if(size() > 0)
			{
				myIterator = myList.iterator();
				current = myIterator.next();
			}
		}
		catch (Exception ex)
		{
			current = null;
		}
		return current;
	}
}
