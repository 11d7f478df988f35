/*
 * Sets result.flag when the content holds the byte sequence FORM_NUMBER with one of the
 * FORM_KEYWORDS nearby, bounded on both sides by a boundary byte. The stage runs only when the
 * context has flags and flag 0 is set. Each occurrence of the number is checked in a window of up
 * to 90 bytes on either side, and the search stops at the first match.
 */
package as.you.engine.filter.pipeline.stages;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;

public class Form2257Stage implements Stage {

   private static final byte[][] FORM_KEYWORDS =
         new byte[][] { "U.S.C".getBytes(), "USC".getBytes(), "Notice".getBytes(),
               "record".getBytes(), "Record".getBytes(), "Compliance".getBytes(), "NOTICE".getBytes(),
               "Legal".getBytes(), "STATEMENT".getBytes()
         };

   private static final byte[] BOUNDARY_CHARS = new byte[] { ' ', '.', '>', '<', 's', '\n', '&', ',', ')', '(', 'S', '/', '\\',
         '-', '\r' };

   private static final byte[] FORM_NUMBER = "2257".getBytes();

   public void process(final Source source, final Context context) {
      if (null != context.getFlags() && context.hasFlag(0)) {
         context.result.flag = containsForm2257(context.getContent());
      }
   }
   
   public static boolean containsForm2257(byte[] buffer) {
      final int CHARACTER_SEARCH_DEPTH = 90;
      int i = 0;
      int len = buffer.length;
      // After each hit the search resumes one byte later, so every occurrence gets its own keyword
      // window.
      for (i = IOUtils.indexOf(buffer, FORM_NUMBER, 0, len - FORM_NUMBER.length); i != -1; i++, i = IOUtils.indexOf(buffer, FORM_NUMBER, i, len
            - i + 1)) {
         // The window is clamped at 0 below and at the buffer length above; for a hit at 40 in a
         // 100-byte buffer, start is 0 and length is 100.
         int start = ((i - CHARACTER_SEARCH_DEPTH) > 0) ? (i - CHARACTER_SEARCH_DEPTH) : 0;
         int length = ((i + CHARACTER_SEARCH_DEPTH) > len) ? len : (i + CHARACTER_SEARCH_DEPTH);
         if (containsAnyKeyword(FORM_KEYWORDS, buffer, start, length - start + 1)) {
            Log.info("Found 2257 information, terminating page");
            return true;
         }
      }
      return false;
   }

   /**
    * The keyword must have a boundary byte, or the buffer's start or end, directly before and
    * directly after it; 's' and 'S' count as boundaries.
    */
   private static boolean isWordBoundary(byte[] input, int pos, byte[] searchString, int end) {
      boolean alphaBefore = pos == 0;
      for (int j = 0; j < BOUNDARY_CHARS.length && !alphaBefore; j++) {
         if (BOUNDARY_CHARS[j] == input[pos - 1]) {
            alphaBefore = true;
         }
      }
      if (!alphaBefore) {
         return false;
      }
      // The after-check compares against the end of the whole buffer, not the end of the window,
      // so the byte that bounds a keyword may lie past the window.
      boolean alphaAfter = pos + searchString.length >= input.length;
      for (int j = 0; j < BOUNDARY_CHARS.length && !alphaAfter; j++) {
         if (BOUNDARY_CHARS[j] == input[pos + searchString.length]) {
            alphaAfter = true;
         }
      }
      if (!alphaAfter) {
         return false;
      }
      return true;
   }

   private static boolean containsAnyKeyword(byte[][] keywords, byte[] buffer, int start, int end) {
      int i = 0;
      for (int j = 0; j < keywords.length; j++) {
         // Only the first occurrence of each keyword in the window is tested, so an unbounded
         // first hit hides a later bounded one.
         i = IOUtils.indexOf(buffer, keywords[j], start, end);
         if (-1 != i && isWordBoundary(buffer, i, keywords[j], end)) {
            return true;
         }
      }
      return false;
   }
}
