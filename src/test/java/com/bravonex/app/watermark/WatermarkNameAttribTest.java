/*
 * Checks WatermarkRepository's saved name styles: only a TextAttrib marked as modified is
 * returned, and after refreshAll only the 2000 style survives, as for a free user; a social
 * template is also looked up by id.
 */
package com.bravonex.app.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravonex.app.release.attrib.TextAttrib;
import com.bravonex.app.watermark.repo.WatermarkRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkNameAttribTest {

    @Test
    public void onlyCustomisedStylesAreUsedAndAFreeUserKeepsOnlyTheDefaultName() {
        WatermarkRepository repo = WatermarkRepository.INSTANCE;
        TextAttrib own = new TextAttrib();
        own.setText("Ann");
        own.setModifed(true);
        repo.saveNameAttrib(2000, own);
        // Deep-copied so that 2003 gets its own TextAttrib rather than the same object as 2000.
        repo.saveNameAttrib(2003, own.deepCopy(TextAttrib.class));
        TextAttrib untouched = new TextAttrib();
        untouched.setText("Bob");
        repo.saveNameAttrib(2004, untouched);

        assertEquals("Ann", repo.getNameAttrib(2003).getText());
        // Never marked modified, so nothing is returned for 2004.
        assertNull(repo.getNameAttrib(2004));

        repo.refreshAll();
        assertEquals("Ann", repo.getNameAttrib(2000).getText());
        assertNull(repo.getNameAttrib(2003));
    }

    /** A social template is found by its id, not by its place in the list: 4011 is WeChat's. */
    @Test
    public void aSocialTemplateIsFoundByItsId() {
        assertEquals(4011, WatermarkRepository.INSTANCE.findSocialItem(4011).getId());
    }
}
