package com.obmetra.inappbilling;

/**
 * One item of the in-app upgrade catalog: its store product id (sku), the string resource of its
 * name, and whether it is a one-time (managed) purchase. Only enabled items are offered.
 */
public class InAppUpgradeEntry
{
	public enum Managed
	{
		MANAGED,
		UNMANAGED
	}

	public String sku;
	public int nameId;
	public Managed managed;
	public boolean _bEnabled;

	public InAppUpgradeEntry(String sku, int nameId, Managed managed, boolean bEnabled)
	{
		this.sku = sku;
		this.nameId = nameId;
		this.managed = managed;
		this._bEnabled = bEnabled;
	}
}
