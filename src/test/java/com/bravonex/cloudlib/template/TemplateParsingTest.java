/*
 * Checks LocalTemplateChecker's parsing of poster and category JSON and its archive handling. The
 * parsing test feeds one list mixing a free poster, a paid one, one without an id and a group. The
 * archive test builds zips in a temporary folder, unpacks them under the template root and
 * validates the result against the expected file list.
 */
package com.bravonex.cloudlib.template;

import static org.junit.Assert.*;

import com.bravonex.baselib.resources.BaseResourcesInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TemplateParsingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void posterListKeepsValidEntriesAndLocksPaidOnes() {
        List<TemplateInfo> list = LocalTemplateChecker.parseTemplates("{\"data\":{\"poster\":["
                + "{\"id\":11,\"name\":\"Free\",\"type\":4,\"path\":\"http://x/11.zip\",\"width\":300,\"height\":400},"
                + "{\"id\":12,\"name\":\"Paid\",\"type\":1,\"product_id\":\"pack12\"},"
                + "{\"name\":\"no id\"},"
                + "{\"id\":13,\"is_group\":1,\"sub_posters\":[{\"id\":14},{\"id\":15}]}]}}", false, -1);
        // Four entries go in and three come out. The entry without an id is dropped, and the group
        // stays one entry holding its two sub posters.
        assertEquals(3, list.size());
        assertEquals(400, list.get(0).getHeight());
        assertEquals("http://x/11.zip", list.get(0).archivesUrl);
        assertEquals(BaseResourcesInfo.RESOURCE_LOCKED_WITH_MONEY, list.get(1).getLockState());
        assertFalse(TemplateManager.getInstance().isOwned(list.get(1)));
        assertTrue(list.get(2).isGroup());
        assertEquals(2, list.get(2).subTemplates.length);
        // Text that is not JSON gives null, not an empty list.
        assertNull(LocalTemplateChecker.parseTemplates("not json", false, -1));
        // A category carries its own poster array, which is parsed into that category's templates.
        assertEquals(1, LocalTemplateChecker.parseCategories("{\"data\":{\"category\":[{\"id\":2,\"name\":\"c\",\"poster\":[{\"id\":5}]}]}}").get(0).getTemplates().size());
    }

    @Test
    public void archiveChecksAndUnpackStayInsideTemplateDir() throws Exception {
        TemplateInfo info = new TemplateInfo();
        info.setTemplateId(77);
        File good = zip("template.json", "../evil.txt");
        assertTrue(LocalTemplateChecker.isValidArchive(info, good.getPath()));
        // The archive holding ../evil.txt passes isValidArchive, yet unpack returns false for it,
        // and the next line confirms that nothing was written beside the template root.
        assertFalse(LocalTemplateChecker.unpack(info, good.getPath()));
        assertFalse(new File(LocalTemplateChecker.templateRoot(), "evil.txt").exists());
        File ok = zip("template.json");
        assertTrue(LocalTemplateChecker.unpack(info, ok.getPath()));
        // With archivesContent set, the check on the unpacked directory is tested against that
        // list. Naming mask.png, which was never unpacked, makes it fail; naming only
        // template.json makes it pass.
        info.archivesContent = new String[]{"template.json", "mask.png"};
        assertFalse(LocalTemplateChecker.isValidArchive(info, info.getDecompressedPath()));
        info.archivesContent = new String[]{"template.json"};
        assertTrue(LocalTemplateChecker.isValidArchive(info, info.getDecompressedPath()));
    }

    private File zip(String... names) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write("{\"imageCount\":2}".getBytes());
                z.closeEntry();
            }
        }
        return f;
    }
}
