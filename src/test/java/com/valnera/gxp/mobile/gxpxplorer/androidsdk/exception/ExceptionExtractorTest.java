/*
 * Builds response bodies with ResponseBody.create and checks what ExceptionExtractor.extract
 * returns for each. A message about the token gives an InvalidTokenException. Any other JSON
 * message gives a plain Exception with that text. A body that is not JSON gives an Exception whose
 * message is the raw text. A null body still gives a non-null exception. The body can still be
 * read in full after extraction.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * ExceptionExtractor maps a Retrofit error body as the tasks map theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionExtractorTest {

    private static ResponseBody body(String text) {
        return ResponseBody.create(MediaType.parse("application/json"), text);
    }

    @Test
    public void tokenMessageGivesInvalidTokenException() throws Exception {
        Exception exception = ExceptionExtractor.extract(
                body("{\"message\":\"Error: could not validate the token\\n abc\"}"));
        assertTrue(exception instanceof InvalidTokenException);
        // The JSON \n is a newline in the parsed message, and the expected text has it removed:
        // the space that followed it stays, and no second space is added.
        assertEquals("Error: could not validate the token abc", exception.getMessage());
    }

    @Test
    public void otherMessageGivesPlainException() {
        Exception exception = ExceptionExtractor.extract(body("{\"message\":\"File too large\"}"));
        assertEquals(Exception.class, exception.getClass());
        assertEquals("File too large", exception.getMessage());
    }

    @Test
    public void bodyWithoutMessageOrNullBodyStillGivesException() {
        assertEquals("<html>Bad gateway</html>",
                ExceptionExtractor.extract(body("<html>Bad gateway</html>")).getMessage());
        assertNotNull(ExceptionExtractor.extract(null));
    }

    @Test
    public void bodyStaysReadable() throws Exception {
        ResponseBody responseBody = body("{\"message\":\"File too large\"}");
        ExceptionExtractor.extract(responseBody);
        // extract must not consume the body: string() still returns the whole original text
        // afterward.
        assertEquals("{\"message\":\"File too large\"}", responseBody.string());
    }
}
