/*
 * Models the META-INF side of one EPUB as three parts, each carrying the fixed path of its own
 * file in the archive. The container document is created with the object and its root file list is
 * filled in place through the getter. Encryption and display options stay null until a caller sets
 * them. A root file always reports the package document media type, whatever path it was built
 * with.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.OrientationLock;

import java.util.ArrayList;
import java.util.List;

/** META-INF of an EPUB: container.xml, encryption.xml and the display options. */
public class Container {
    /**
     * Final and created here, so getContainerDocument never returns null; callers add root files
     * to the returned list directly.
     */
    private final ContainerDocument containerDocument = new ContainerDocument();
    /**
     * Null until setEncryption is called; callers must check before reading the encrypted
     * resources.
     */
    private Encryption encryption;
    private DisplayOptions displayOptions;

    public ContainerDocument getContainerDocument() { return containerDocument; }
    public Encryption getEncryption() { return encryption; }
    public void setEncryption(Encryption encryption) { this.encryption = encryption; }
    public DisplayOptions getDisplayOptions() { return displayOptions; }
    public void setDisplayOptions(DisplayOptions displayOptions) { this.displayOptions = displayOptions; }

    public static class ContainerDocument {
        public static final String PATH = "META-INF/container.xml";
        private final List<RootFile> rootFiles = new ArrayList<RootFile>();

        public List<RootFile> getRootFiles() { return rootFiles; }

        public static class RootFile {
            public static final String MEDIA_TYPE = "application/oebps-package+xml";
            private final String fullPath;
            /**
             * Starts at 0 until setIndex is called; nothing here ties it to the root file's place
             * in the list.
             */
            private int index;

            public RootFile(String fullPath) { this.fullPath = fullPath; }
            public String getFullPath() { return fullPath; }
            public String getMediaType() { return MEDIA_TYPE; }
            public int getIndex() { return index; }
            public void setIndex(int index) { this.index = index; }
        }
    }

    public static class Encryption {
        public static final String PATH = "META-INF/encryption.xml";
        /**
         * The same mutable list is returned by the getter, so resources are added to it in place.
         */
        private final List<EncryptedResource> encryptedResources = new ArrayList<EncryptedResource>();

        public List<EncryptedResource> getEncryptedResources() { return encryptedResources; }

        /** A font obfuscated with the IDPF algorithm. */
        public static class EncryptedResource {
            private final String path;

            public EncryptedResource(String path) { this.path = path; }
            public String getPath() { return path; }
        }
    }

    public static class DisplayOptions {
        public static final String PATH = "META-INF/com.apple.ibooks.display-options.xml";
        /**
         * Both values start from their types' defaultValue() rather than being left unset, and the
         * setters accept any value, null included.
         */
        private Layout layout = Layout.defaultValue();
        private OrientationLock orientationLock = OrientationLock.defaultValue();

        public Layout getLayout() { return layout; }
        public void setLayout(Layout layout) { this.layout = layout; }
        public OrientationLock getOrientationLock() { return orientationLock; }
        public void setOrientationLock(OrientationLock lock) { this.orientationLock = lock; }
    }
}
