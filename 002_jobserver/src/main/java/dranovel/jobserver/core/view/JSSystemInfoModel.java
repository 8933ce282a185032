package dranovel.jobserver.core.view;

import java.io.Serializable;
import java.util.Date;

/**
 * The single row of the system info table: the instance display name and the sync tag that ties
 * the database to the install's EJS-DATA/version/sync-system-info file. A field left null is not
 * written by JSSystemInfoWriter.updateModel, so a partly filled model updates only what it holds.
 */
public class JSSystemInfoModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _stInstanceDisplayName = null;
	private String _stSystemSyncTag = null;
	private Date _dtSystemSyncTagCreate = null;
	private Date _dtSystemSyncTagUpdate = null;

	public JSSystemInfoModel()
	{
	}

	/**
	 * Never null: an unset name reads as "".
	 */
	public String getInstanceDisplayName()
	{
		return _stInstanceDisplayName == null ? "" : _stInstanceDisplayName;
	}

	public void setInstanceDisplayName(String stName)
	{
		_stInstanceDisplayName = stName;
	}

	public String getSystemSyncTag()
	{
		return _stSystemSyncTag;
	}

	public void setSystemSyncTag(String stTag)
	{
		_stSystemSyncTag = stTag;
	}

	public Date getSystemSyncTagCreate()
	{
		return _dtSystemSyncTagCreate;
	}

	public void setSystemSyncTagCreate(Date dt)
	{
		_dtSystemSyncTagCreate = dt;
	}

	public Date getSystemSyncTagUpdate()
	{
		return _dtSystemSyncTagUpdate;
	}

	public void setSystemSyncTagUpdate(Date dt)
	{
		_dtSystemSyncTagUpdate = dt;
	}

	/**
	 * The raw display name, null when unset; used by the writer to tell a set field from an unset
	 * one.
	 */
	String getInstanceDisplayNameRaw()
	{
		return _stInstanceDisplayName;
	}
}
