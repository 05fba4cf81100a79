/*
 * Checks that Session.getBuilder's setSize fits the given aspect ratio into the width and height
 * box with even sides. Also checks that build throws IllegalStateException when url, port, name,
 * width or height has been set to null.
 */
package org.lorvetra.andy.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SessionProfileBuilderTest {

    private static void assertSize(SessionProfileBuilder builder, int width, int height) {
        assertEquals(width, (int) builder.getWidth());
        assertEquals(height, (int) builder.getHeight());
    }

    @Test
    public void setSizeFitsTheAspectRatioIntoTheBoxWithEvenSides() {
        assertSize(Session.getBuilder().setSize(1280, 720), 1280, 720);
        assertSize(Session.getBuilder().setSize(720, 1280), 720, 1280);
        // Odd box sides come out even: 1281x721 gives 1280x720.
        assertSize(Session.getBuilder().setSize(1281, 721), 1280, 720);
        assertSize(Session.getBuilder().setSize(721, 1281), 720, 1280);
        // Boxes too small for the ratio in the other direction.
        assertSize(Session.getBuilder().setSize(1000, 1000, 16f / 9f), 1000, 562);
        // Here the height limits the size: 400 times 16/9 is about 711.1, which ends as the even
        // 710. In the case above, 1000 divided by 16/9 is 562.5, which ends as 562.
        assertSize(Session.getBuilder().setSize(1000, 400, 16f / 9f), 710, 400);
        assertSize(Session.getBuilder().setSize(500, 2000, 0.5f), 500, 1000);
        // With ratio 0.5 the 1000 height limits the size, so the width is 500.
        assertSize(Session.getBuilder().setSize(2000, 1000, 0.5f), 500, 1000);
    }

    @Test
    public void buildNeedsUrlPortNameWidthAndHeight() {
        String[] missing = {"url", "port", "name", "width", "height"};
        for (String field : missing) {
            // Each pass starts from a complete builder and sets one field to null.
            SessionProfileBuilder builder = Session.getBuilder().setUrl("127.0.0.1").setPort(22789).setName("phone").setSize(640, 480);
            switch (field) {
                case "url": builder.setUrl(null); break;
                case "port": builder.setPort(null); break;
                case "name": builder.setName(null); break;
                case "width": builder.setWidth(null); break;
                default: builder.setHeight(null);
            }
            try {
                builder.build();
                fail("built without " + field);
            } catch (IllegalStateException expected) {
            }
        }
        // The port is never set here, yet build succeeds, so an unset port is not rejected while
        // an explicit null port is.
        SessionProfileBuilder builder = Session.getBuilder().setUrl("127.0.0.1").setName("phone").setSize(640, 480);
        assertNotNull(builder.build());
        // 36 is the length of a UUID in its text form.
        assertEquals(36, builder.getUuid().length());
    }
}
