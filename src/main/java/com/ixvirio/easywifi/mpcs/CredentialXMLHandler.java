package com.ixvirio.easywifi.mpcs;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

// ***************************************************************************
// Credential SAX parser class
// Handles parsing XML for credential list responses from the web service
// ***************************************************************************
public class CredentialXMLHandler extends DefaultHandler {

	// Main list of passpoint credentials
	ArrayList<CredentialEntry> credentials = new ArrayList<CredentialEntry>();
	// String builder, current credential object and error flag
	StringBuilder text = null;
	/**
	 * The credential element being filled. Child text is written into it, so name, description and
	 * the other text elements must appear inside a credential element.
	 */
	CredentialEntry cred = null;
	boolean mError = false;
	
	// Method for use by parser to return the parsed data
	public ArrayList<CredentialEntry> getData() {
		return credentials;
	}

	// startElement() called whenever new XML tag starts
	@Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
		// After an error status, every callback is ignored and getData returns null.
		if (mError) return;
		
		//Check for an error
		if (name.trim().equals("rsp"))  {
			String stat = atts.getValue("status");
			// A rsp element without a status attribute throws here. Any status value containing
			// "ok" counts as success.
			if (stat.contains("ok") == false) {
				mError = true;
				credentials = null;
				return;
			}
		}

		//Determine what new XML element (if any) we're starting
		if (name.trim().equals("credential")) {
			cred = new CredentialEntry();
			cred.type = atts.getValue("type");
			String id = atts.getValue("prov_id"); //provider ID
			if (id != null)
				cred.provId = Integer.parseInt(id);
			String auth = atts.getValue("auth_type"); //auth type
			if (auth != null)
				cred.authType = Integer.parseInt(auth);
		}
		// text is never cleared, so characters after an end tag land in the old buffer. Each value
		// is read at its own end tag, before that happens.
		if (name.trim().equals("name"))
			text = new StringBuilder(); //MNO name
		if (name.trim().equals("description"))
			text = new StringBuilder(); //MNO description
		if (name.trim().equals("help"))
			text = new StringBuilder(); //help text
		if (name.trim().equals("username_label"))
			text = new StringBuilder(); //username label
		// label and url are matched by name anywhere in the document, not only inside a terms
		// element.
		if (name.trim().equals("label"))
			text = new StringBuilder(); //TNC URL label
		if (name.trim().equals("url"))
			text = new StringBuilder(); //TNC URL

		return;
    }
   
	// endElement() called whenever XML tag ends
    @Override
    public void endElement(String uri, String name, String qName) {
	    if (mError) return;
        if (name.trim().equals("name"))
        	cred.name = text.toString();
        if (name.trim().equals("description"))
          	cred.description = text.toString();
        if (name.trim().equals("help"))
            cred.help = text.toString();
        if (name.trim().equals("username_label"))
        	cred.usernameLabel = text.toString();
        if (name.trim().equals("label"))
        	cred.tncLabel = text.toString();
        if (name.trim().equals("url"))
        	cred.tncUrl = text.toString();
        if (name.trim().equals("credential")) {
        	// Entries with provider ID 1002 are parsed but never added to the list.
        	if (cred.provId != 1002) //Skip provider ID 1002
        		credentials.add(cred);
        }        	
    }

    // chatacters() called whenever XML tag has contents
    @Override
    public void characters(char[] ch, int start, int length) {
    	if (mError) return;
        try {
            if ( text != null ) {  
            	text.append(ch, start, length);
            }
        } catch(Exception ex) {
            Hotspot.hotspotLog("HotspotCredential", "Exception in characters() " + ex);
        }
    }
      
    // Credential entry array object
	public static class CredentialEntry {
	   	String name; //MNO name
	   	String description; //MNO description
	   	String type; //MNO type
	   	String help; //help text
	   	int authType = 0; //auth type
	   	int provId = 0; //provider ID
	   	String usernameLabel; //custom username label
	   	String tncLabel = null; //label for terms & conditions link
	   	String tncUrl = null; //URL to terms & conditions
	   	@Override
	   	public String toString() {
	   		// ArrayAdapter uses this as the row text.
	   		return name;
	   	}
	 }

}
