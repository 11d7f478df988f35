/*
 * Groups blacklist entries into a tree where every entry's word contains the word of each of its
 * ancestors, apart from the placeholder top root. build picks one entry as a branch root, moves
 * every other entry whose word contains that root's word into the branch's subtree, and repeats on
 * the remaining entries until none are left. Subtrees are built the same way, recursively.
 * UrlMatcher walks the children and only descends into a branch when that branch's root word
 * occurs in the URL.
 */
package app.urlfilter.blacklist;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class BlackWordTree
{
    public BlackWordEntry root;
    public LinkedList<BlackWordTree> children;
    
    public BlackWordTree(Set<BlackWordEntry> words)
    {
        // Placeholder only: matching starts at the children, and for subtrees the root is replaced
        // right after construction.
        this.root = new BlackWordEntry("rootBlackWord");
        this.build(words);
    }
    
    private void build(Set<BlackWordEntry> words)
    {
        this.children = new LinkedList<>();
        int branches = 0;
        while (words.size() != 0)
        {
            // Example: visiting "abc", then "b", then "xbx" keeps "abc", switches to "b" because
            // "abc" contains it, then keeps "b".
            BlackWordEntry root = this.pickRoot(words);
            Set<BlackWordEntry> included = new HashSet<>();
            Set<BlackWordEntry> excluded = new HashSet<>();
            this.partitionWords(words, root, excluded, included);
            words = excluded;
            BlackWordTree tree = new BlackWordTree(included);
            tree.root = root;
            this.children.add(tree);
            ++branches;
        }
    }
    
    private void partitionWords(Set<BlackWordEntry> total, BlackWordEntry root, Set<BlackWordEntry> excluded,
                                Set<BlackWordEntry> included)
    {
        for (BlackWordEntry current : total)
        {
            if (!current.word.contains(root.word))
            {
                excluded.add(current);
                continue;
            }
            // BlackWordEntry does not override equals, so only the root object itself is skipped
            // here.
            if (current.equals(root))
                continue;
            included.add(current);
        }
        // The caller's set is emptied; build then carries on with the excluded entries only.
        total.clear();
    }
    
    private BlackWordEntry pickRoot(Set<BlackWordEntry> words)
    {
        if (words.size() == 0)
            return null;
        BlackWordEntry result = null;
        for (BlackWordEntry current : words)
        {
            if (null == result)
            {
                result = current;
                continue;
            }
            if (!result.word.contains(current.word))
                continue;
            result = current;
        }
        return result;
    }
}
