/*
 * Checks that ResourcePack reports a missing id and a bad header as ResourceException messages.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResourcePackTest {

    @Test
    public void aMissingIdIsNotFound() {
        ResourcePack pack = ResourcePack.open("lang");
        // The buffer is sized from getDataSize and filled before any lookup.
        byte[] data = new byte[pack.getDataSize()];
        pack.fillData(data);
        try {
            // Id 7 is expected to be absent from the "lang" pack.
            pack.getResource(7, data);
            fail();
        } catch (ResourceException e) {
            assertEquals("RESOURCE_NOT_FOUND", e.getMessage());
        }
    }

    @Test
    public void aBadHeaderIsADataError() {
        try {
            ResourcePack.open("bad");
            fail();
        } catch (ResourceException e) {
            assertEquals("DATA_ERROR", e.getMessage());
        }
    }
}
