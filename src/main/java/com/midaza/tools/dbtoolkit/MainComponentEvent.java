/*
 * Event that carries one of three ids, for activated, deactivated or closed, plus an optional
 * opposite component; the two-argument constructor leaves that component null.
 */
package com.midaza.tools.dbtoolkit;

import java.util.EventObject;

public class MainComponentEvent extends EventObject
{

	public MainComponentEvent(MainComponent source, int id)
	{
		this(source, id, null);
	}

	public MainComponentEvent(MainComponent source, int id, MainComponent opposite)
	{
		super(source);
		this.id = id;
		this.opposite = opposite;
	}

	public int getId()
	{
		return id;
	}

	public MainComponent getOpposite()
	{
		return opposite;
	}

	private int id;
	private MainComponent opposite;
	public static final int MC_ACTIVATED = 3001;
	public static final int MC_DEACTIVATED = 3002;
	public static final int MC_CLOSED = 3003;
}
