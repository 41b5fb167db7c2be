/*
 * Builds a list of providers from an XML response while a SAX parser streams through it.
 * startElement creates a ProviderEntry from each provider element's attributes and opens a fresh
 * text buffer for each known child element. characters fills that buffer, and endElement copies it
 * into the matching field of the current entry. When a provider closes, the entry is kept only if
 * it has no credential. A root rsp whose status lacks "ok" sets an error flag that makes every
 * callback return early and nulls the list, so getData then returns null.
 */
package com.ixvirio.easywifi.mpcs;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProviderXMLHandler extends DefaultHandler {
    /**
     * Becomes null once an error status is seen; otherwise it holds entries in document order.
     */
    ArrayList<ProviderEntry> providers = new ArrayList<ProviderEntry>();
    /**
     * Stays non-null after the first text element, so whitespace between later elements lands in
     * an old buffer. This is harmless because each field element starts a new one.
     */
    StringBuilder            text      = null;

    /**
     * The entry being filled; child text elements assume a provider element has already opened.
     */
    ProviderEntry            prov      = null;
    boolean                  mError    = false;

    public ArrayList<ProviderEntry> getData() {
        return providers;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
        if (mError)
            return;

        // For example, status="ok" continues and status="fail" stops all further handling.
        if (name.trim().equals("rsp")) {
            if (!atts.getValue("status").contains("ok")) {
                mError = true;
                providers = null;

                return;
            }
        }

        if (name.trim().equals("provider")) {
            prov = new ProviderEntry();
            prov.type = atts.getValue("type");
            String id = atts.getValue("id");
            if (id != null) {
                prov.provId= Integer.parseInt(id);
            }
            
            id = atts.getValue("auth_type");
            if (id != null) {
                prov.authType= Integer.parseInt(id);
            }

            String hasCred = atts.getValue("has_credential");
            // A missing attribute counts as no credential.
            prov.hasCredential = (hasCred != null) && hasCred.contains("true");
        }

        if (name.trim().equals("name")) {
            text = new StringBuilder();
        }
        if (name.trim().equals("description")) {
            text = new StringBuilder();
        }
        if (name.trim().equals("help")) {
            text = new StringBuilder();
        }
        if (name.trim().equals("username_label")) {
            text = new StringBuilder();
        }
        // The label and url text end up in the tncLabel and tncUrl fields.
        if (name.trim().equals("label")) {
            text = new StringBuilder();
        }
        if (name.trim().equals("url")) {
            text = new StringBuilder();
        }
    }

    @Override
    public void
            endElement(String uri, String name, String qName) {
        if (mError)
            return;

        if (name.trim().equals("name")) {
            prov.name = text.toString();
        }
        if (name.trim().equals("description")) {
            prov.description = text.toString();
        }
        if (name.trim().equals("help")) {
            prov.help = text.toString();
        }
        if (name.trim().equals("username_label")) {
            prov.usernameLabel = text.toString();
        }
        if (name.trim().equals("label")) {
            prov.tncLabel = text.toString();
        }
        if (name.trim().equals("url")) {
            prov.tncUrl = text.toString();
        }

        // Only providers without an existing credential are listed
        if (name.trim().equals("provider")) {
            if (!prov.hasCredential)
                this.providers.add(prov);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (mError)
            return;

        try {
            if (text != null) {
                text.append(ch, start, length);
            }
        } catch (Exception ex) {
            // The exception is only logged, so parsing goes on with whatever text was appended.
            Hotspot.hotspotLog("HotspotProvider", "Exception in characters() " + ex);
        }
    }

    /**
     * toString returns name, so string conversion shows the provider name, or null if no name
     * element closed.
     */
    public static class ProviderEntry {
        String type;
        int    authType;
        int    provId;
        String name;
        String description;
        String help;
        String usernameLabel;
        String tncLabel;
        String tncUrl;
        boolean hasCredential;

        public String toString(){
            return name;
        }
    }

}
