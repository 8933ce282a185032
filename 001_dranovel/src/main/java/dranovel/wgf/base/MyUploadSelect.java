package dranovel.wgf.base;

import nextapp.echo.filetransfer.UploadSelect;

/**
 * A FileSelectField component which uploads the selected 
 * file to the server as soon as it has been specified by
 * the user. 
 * 
 */
public class MyUploadSelect
extends UploadSelect {
	
}
