/*
 * DOM parser for the encryption document that adds the URIs of resources listed under the
 * embedding algorithm to the caller's Encryption list. Each EncryptedData element is checked in
 * turn: its first EncryptionMethod must carry that Algorithm, and its first CipherReference must
 * have a non-empty URI. An element failing any check is skipped, so entries with other algorithms
 * are never recorded.
 */
package com.mitabex.epub.opf;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.Container.Encryption;
import com.mitabex.epub.model.Container.Encryption.EncryptedResource;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncryptionHandler extends BaseParser {

	public EncryptionHandler(ParseMode mode, Encryption encryption) {
		super(mode);
		this.encryptions = encryption.getEncryptedResources();
	}
	
	private List<EncryptedResource> encryptions;
	
	@SneakyThrows
	public void parse(InputStream inputStream) throws EpubException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities and DTD loading are switched off before the builder is created,
			// since factory features apply to builders made afterwards.
			NavHandler.disableExternalEntities(factory);
			Document document = factory
					.newDocumentBuilder().parse(inputStream);
			NodeList encryptedDataElements = document.getElementsByTagName("EncryptedData");
			
			for (int i = 0; i < encryptedDataElements.getLength(); i++) {
				Element element = (Element) encryptedDataElements.item(i);
				NodeList encrMethodElements = element.getElementsByTagName("EncryptionMethod");
				if (encrMethodElements.getLength() == 0) {
					continue;
				}
				
				Element encrMethodElement = (Element) encrMethodElements.item(0);
				String algorithm = getAttribute(encrMethodElement, "Algorithm");
				if (!"http://www.idpf.org/2008/embedding".equals(algorithm)) {
					continue;
				}
				
				NodeList refElements = element.getElementsByTagName("CipherReference");
				if (refElements.getLength() == 0) {
					continue;
				}
				
				Element refElement = (Element) refElements.item(0);
				String href = getAttribute(refElement, "URI");
				if (TextUtils.isEmpty(href)) {
					continue;
				}
				
				encryptions.add(new EncryptedResource(href));
			}
		} catch (Exception e) {
			throw new EpubException.EpubParseException("An Error has occurred when parsing Encryption.");
		}
	}
}
