/*
 * Checks that VersionStorage writes its values to the given JSON file and a new instance on the
 * same path reads them back, and that an unparsable file yields empty strings rather than an
 * exception.
 */
package ru.meldato.experiment.downloader;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsCheckedVersionsAndHashAcrossReload() {
        String file = new File(folder.getRoot(), "updateinfo.json").getPath();
        VersionStorage storage = new VersionStorage(file);
        // A file that does not exist yet gives an empty hash, not null.
        assertEquals("", storage.getLibraryHash());

        // The setters persist without a separate save call, since a fresh instance on the same
        // path sees all three values.
        storage.setChechedGameVerion("1.0");
        storage.setChechedAssetsVerion("100");
        storage.setLibraryHash("abc");

        VersionStorage reloaded = new VersionStorage(file);
        assertEquals("1.0", reloaded.getChechedGameVerion());
        assertEquals("100", reloaded.getCheckedAssetsVersion());
        assertEquals("abc", reloaded.getLibraryHash());
    }

    @Test
    public void brokenFileLeavesEmptyValues() throws Exception {
        File file = folder.newFile("updateinfo.json");
        java.nio.file.Files.write(file.toPath(), "{not json".getBytes());
        VersionStorage storage = new VersionStorage(file.getPath());
        assertEquals("", storage.getCheckedAssetsVersion());
        assertEquals("", storage.getChechedGameVerion());
    }
}
