/*
 * Checks that PdxConverter turns a nested Data tree into a PDX dictionary whose values are
 * readable by key and index. The tree holds a sequence of a string, an integer, a dictionary and a
 * double, plus a count and raw bytes. Converting the PDX dictionary back must give a tree equal to
 * the original, so no value type is lost either way.
 */
package com.ixnotec.dragon.toolkit.cloudservices.util;

import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdxConverterTest {

    @Test
    public void dataTreeGoesToPdxAndBackUnchanged() {
        Data.Dictionary inner = new Data.Dictionary();
        inner.put("full_name", "Anna Bell");
        inner.put("flag", new Data.Boolean(true));
        Data.Sequence seq = new Data.Sequence();
        seq.add("one");
        seq.add(2);
        seq.add(inner);
        seq.add(new Data.Double(0.5));
        Data.Dictionary dict = new Data.Dictionary();
        dict.put("list", seq);
        dict.put("count", 3);
        dict.put("bytes", new Data.Bytes(new byte[] { 1, 2, 3 }));

        // The NMASResource is built with only the user id "pdx-user"; every other argument is
        // null.
        Dictionary pdx = PdxConverter.dictionaryToPdx(dict,
                new NMASResource(null, "pdx-user", null, null, null));
        assertEquals(3, pdx.getInteger("count"));
        // Index 2 of the list is the inner dictionary, so a dictionary nested in a sequence keeps
        // its string values after conversion.
        assertEquals("Anna Bell", pdx.getSequence("list").getDictionary(2).getUTF8String("full_name"));
        // Equality of the whole tree covers the types checked nowhere else: the boolean, the
        // double and the bytes.
        assertEquals(dict, PdxConverter.dictionaryFromPdx(pdx));
    }
}
