/*
 * SAX handler for the container document that turns each rootfile element into a RootFile appended
 * to the list owned by the given ContainerDocument. Each RootFile gets its list position as index,
 * so the first one found is 0. In STRICT mode the media-type must equal RootFile.MEDIA_TYPE. A
 * missing full-path always fails, and endDocument fails when no rootfile was seen.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.Container.ContainerDocument;
import com.mitabex.epub.model.Container.ContainerDocument.RootFile;

import java.util.List;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public class ContainerHandler extends BaseHandler {
	
	public ContainerHandler(ParseMode mode, ContainerDocument container) {
		super(mode);
		
		this.rootFiles = container.getRootFiles();
	}

	private List<RootFile> rootFiles;

	/** {@inheritDoc} */
	@Override
	@SneakyThrows
	public void endDocument() {
		super.endDocument();
		
		if (rootFiles.isEmpty()) {
			fail("'rootfiles' must include at least one 'rootfile' element.");
		}
	}

	/** {@inheritDoc} */
	@Override
	@SneakyThrows
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		
		if ("rootfile".equals(localName)) {
			String mediaType = getAttribute(attributes, "media-type");
			if ((mode == ParseMode.STRICT) && 
					(!RootFile.MEDIA_TYPE.equals(mediaType))) {
				fail("'media-type' of 'rootfile' must be '" + RootFile.MEDIA_TYPE + "'");
			}
			
			String opfLocation = getAttribute(attributes, "full-path");
			if ((opfLocation == null) || "".equals(opfLocation)) {
				fail("'rootfile' must have a 'full-path' attributes.");
			}
			
			RootFile rootFile = new RootFile(opfLocation);
			rootFile.setIndex(rootFiles.size());
			rootFiles.add(rootFile);
		}
	}
	
	private void fail(String message) {
		// Failures are thrown as an unchecked EpubRuntimeException wrapping an EpubException,
		// which ends the SAX parse at that point.
		throw new EpubException.EpubRuntimeException(new EpubException(message));
	}
}
