package com.selsaria.viewerplus.core.rss;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Fetches an RSS feed over HTTP and parses it with RssHandler in one blocking call.
 */
public class RssReader {

    public final static String ISO8859="iso-8859-1";
    public final static String UTF8="UTF-8";


    // requestProperty holds the HTTP request headers as key/value pairs
	public static RssFeed read(URL rssUrl,String encoding,Map<String,String> requestProperty) throws SAXException,IOException {
		try {
            Log.d("RSS", "read()");

            Log.d("RSS", "headers:" + requestProperty);

			// Create a new SAX Parser
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			// Do not resolve external entities from the remote feed
			xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);


			// Create the Handler to handle each of the XML tags
			RssHandler rssHandler = new RssHandler();
            xmlR.setContentHandler(rssHandler);

            // Open the connection with the given request headers
            HttpURLConnection con = (HttpURLConnection) rssUrl.openConnection();
			// requestProperty must not be null. Headers must be set before getInputStream, which
			// opens the connection.
			for (String key : requestProperty.keySet() ) {
                String value = requestProperty.get(key);
                Log.d("RSS", "set request property: " + key + ":" + value);
				con.setRequestProperty(key,value);
			}
			// Parse the RSS feed
			InputStream input = null;
			try {
				input = con.getInputStream();
				InputSource iSource = new InputSource(input);
				// The caller's encoding is given to the parser for the byte stream.
				iSource.setEncoding(encoding);
				xmlR.parse(iSource);
			} finally {
				if (input != null) {
					input.close();
				}
				con.disconnect();
			}
			// Get our data through the getter
			RssFeed feed = rssHandler.getResult();
			return feed;
	    } catch (ParserConfigurationException pce) {
	    	// Parser setup failures reach callers as SAXException, so they only handle SAX and IO
	    	// errors.
	    	throw new SAXException();
	    }
     }
}
