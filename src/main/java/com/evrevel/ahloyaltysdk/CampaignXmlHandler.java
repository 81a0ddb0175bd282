/*
 * Builds a CampaignResponse from SAX events. A response tag creates the response, and each
 * campaign tag starts a Campaign. That Campaign takes the campaignPackage and campaignId text and
 * is added on its closing tag. The pageUrl text goes onto the response. Tags match by local name,
 * ignoring case, and gameId text is dropped. The result stays in the package-visible response
 * field.
 */
package com.evrevel.ahloyaltysdk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a campaign response
 */
final class CampaignXmlHandler extends DefaultHandler {

	private boolean inElement = false;
	CampaignResponse response;
	private String currentText = null;
	private CampaignResponse.Campaign currentCampaign = null;
	private StringBuilder textBuffer;

	/** {@inheritDoc} */
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		inElement = true;
		// A fresh buffer for each start tag keeps one element's text apart from the previous
		// element's.
		textBuffer = new StringBuilder();
		currentText = null;

		// Start creating objects
		if (localName.equalsIgnoreCase("response")) {
			response = new CampaignResponse();
		} else if (localName.equalsIgnoreCase("campaign")) {
			currentCampaign = response.new Campaign();
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing the flag keeps whitespace between a closing tag and the next start tag out of
		// the buffer.
		inElement = false;

		// Populate the objects created according to the node name
		if (localName.equalsIgnoreCase("pageUrl")) {
			response.setPageUrl(currentText);
		} else if (localName.equalsIgnoreCase("gameId")) {
			// gameId is ignored
		} else if (localName.equalsIgnoreCase("campaignPackage")) {
			currentCampaign.campaignPackage = currentText;
		} else if (localName.equalsIgnoreCase("campaignId")) {
			currentCampaign.campaignId = currentText;
		} else if (localName.equalsIgnoreCase("campaign")) {
			response.addCampaign(currentCampaign);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void characters(char ch[], int start, int length) throws SAXException {
		if (textBuffer != null && inElement) {
			for (int i = start; i < start + length; i++)
				textBuffer.append(ch[i]);

			// Text can arrive in several chunks, so currentText is rebuilt from the whole buffer;
			// chunks "ab" then "cd" give "abcd".
			this.currentText = textBuffer.toString();
		}
	}
}
