package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.wish.util.Logger;
import as.you.wish.core.util.IOUtils;

/**
 * Looks for 2257 compliance notices in the page contents
 */
public class ComplianceNoticeChecker
    implements RuleRegistry.RuleCheck
{
    // Notice keywords searched for near the marker
    private static final byte[][] noticeKeywords = {
            "U.S.C".getBytes(),
            "USC".getBytes(),
            "Notice".getBytes(),
            "record".getBytes(),
            "Record".getBytes(),
            "Compliance".getBytes(),
            "NOTICE".getBytes(),
            "Legal".getBytes(),
            "STATEMENT".getBytes()
    };
    /**
     * Bytes accepted on either side of a keyword. 's' and 'S' let plurals such as "Records" match,
     * as well as words ending in s just before the keyword.
     */
    private static final byte[] boundaryChars = { ' ', '.', '>', '<','s','\n','&',',',')','(','S','/','\\','-', '\r' };
    private static final byte[] marker2257 = "2257".getBytes();

    public void apply(final NodeTree node,final RequestContext context)
    {
        // Runs only with a result value and node 0 allowed; result.valid is then overwritten with
        // the search outcome.
        if(context.getResultValue() != null && context.allowsNode(0)) {
            // Early termination for 2257 sites
            context.result.valid = has2257Notice(context.getBytes());
        }
    }

    /**
     * Looks for the term 2257 and, within a short distance around it, one of
     * the notice keywords at a word boundary.
     *
     * @param contents          Page contents on which to run basic search parse
     * @return                  True if a 2257 notice was found
     */
    public static boolean has2257Notice(final byte[] contents)
    {
        final int keywordDistance = 90;
        int keywordIndex;
        int contentLength;
        int markerPos;

        contentLength = contents.length;
        keywordIndex = IOUtils.indexOf(contents,marker2257,0,contentLength-marker2257.length);
        while(keywordIndex != -1) {
            int startPos;
            int endPos;

            // The window is 90 bytes either side, clamped to the content. A marker at 200 checks
            // 110 to 290; one at 30 checks 0 to 120.
            startPos = keywordIndex - keywordDistance > 0 ? keywordIndex - keywordDistance : 0;
            endPos = keywordIndex + keywordDistance > contentLength ? contentLength : keywordIndex + keywordDistance;

            // Look for a notice keyword at a word boundary near the marker
            if(containsAnyKeyword(noticeKeywords,contents,startPos,endPos-startPos+1)) {
                Logger.info("Found 2257 information, terminating page");
                return true;
            }
            // Resume one byte past the last hit so the next marker is found and the loop always
            // advances.
            keywordIndex++;
            markerPos = keywordIndex;
            keywordIndex = IOUtils.indexOf(contents,marker2257,markerPos,contentLength-keywordIndex+1);
        }
        return false;
    }

    /**
     * Checks for any type of word boundary before and after the keyword at
     * the specified position. The boundary could be one of several
     * characters, because really it doesn't have to be a tame character
     * like ' '
     *
     * @param content       Page contents
     * @param loc           Location in the page to check for word boundary
     * @param keyword       Keyword found at the location
     * @param length        Length of the searched range, not used
     * @return              True if a boundary was found
     */
    private static boolean isBoundaryAt(final byte[] content,int loc,byte[] keyword,int length)
    {
        // The start and end of content count as boundaries on that side of the keyword. Both sides
        // must be boundaries.
        boolean hasBoundary;

        hasBoundary = loc == 0;
        for(int i = 0;i < boundaryChars.length && !hasBoundary;i++) {
            if(boundaryChars[i] == content[loc-1])
                hasBoundary = true;
        }
        if(!hasBoundary)
            return false;
        hasBoundary = loc + keyword.length >= content.length;
        for(int i = 0;i < boundaryChars.length && !hasBoundary;i++) {
            if(boundaryChars[i] == content[loc+keyword.length])
                hasBoundary = true;
        }
        return hasBoundary;
    }

    private static boolean containsAnyKeyword(byte[][] keywords,byte[] content,int start,int length)
    {
        boolean foundKeyword;
        int wordIndex;

        foundKeyword = false;
        for(int i = 0;i < keywords.length;i++) {
            // Only the first occurrence of each keyword in the range is checked for boundaries. If
            // it fails, the search moves on to the next keyword.
            wordIndex = IOUtils.indexOf(content,keywords[i],start,length);
            if(-1 != wordIndex && isBoundaryAt(content,wordIndex,keywords[i],length)) {
                foundKeyword = true;
                break;
            }
        }

        return foundKeyword;
    }
}
