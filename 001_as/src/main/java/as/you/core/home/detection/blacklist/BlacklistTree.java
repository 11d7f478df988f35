package as.you.core.home.detection.blacklist;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/** Tree of blacklist entries, the keys of the children contain the key of their entry */
public class BlacklistTree
{
    public BlacklistEntry rootEntry;
    public LinkedList<BlacklistTree> children;

    public BlacklistTree(Set<BlacklistEntry> entriesList)
    {
        // This placeholder root is never classified, because isBlacklisted starts from the
        // children.
        this.rootEntry = new BlacklistEntry("rootBlackWord");
        buildTree(entriesList);
    }

    /**
     * Builds the children of this tree from the given entries
     * @param entriesList
     */
    private void buildTree(Set<BlacklistEntry> entriesList)
    {
        // Each pass picks a key containing no other key, moves every entry containing it into that
        // child's subtree, and repeats on the rest: "ab", "abc", "xab", "q" gives children "ab"
        // (holding "abc" and "xab") and "q".
        this.children = new LinkedList<BlacklistTree>();
        int index = 0;
        // Ends because every pass removes at least the chosen entry; the set passed in is left
        // empty.
        while (0 != entriesList.size())
        {
            // On commence par sélectionner la plus petite clef
            final BlacklistEntry currentEntry = selectRootEntry(entriesList);
            // On créé un ensemble pour la branche en construction
            final Set<BlacklistEntry> newEntriesList = new HashSet<BlacklistEntry>();
            final Set<BlacklistEntry> remainingEntries =
                new HashSet<BlacklistEntry>();
            // On remplit l'ensemble des entrées à classer et on fait le tri.
            partitionEntries(entriesList, currentEntry, remainingEntries, newEntriesList);
            //On change le chemin de travail sur l'ensemble des entrées
            // qui n'ont pas encore été classées.
            entriesList = remainingEntries;
            //On créé la BlacklistTree de l'entry en crée et on l'ajoute à la liste des enfants.
            final BlacklistTree currentTree = new BlacklistTree(newEntriesList);
            currentTree.rootEntry = currentEntry;
            children.add(currentTree);
            index++;
        }
    }

    /**
     * Sépare les entrées : celles dont la clef contient la clef de rootEntry
     * vont dans entryList, les autres dans remainingEntries.
     * @param srcEntries
     * @param rootEntry
     * @param remainingEntries
     * @param entryList
     */
    private void partitionEntries(Set<BlacklistEntry> srcEntries, BlacklistEntry rootEntry,
        Set<BlacklistEntry> remainingEntries, Set<BlacklistEntry> entryList)
    {
        for (BlacklistEntry entry : srcEntries)
        {
            // The key may contain the root key anywhere, not only as a prefix.
            if (!entry.key.contains(rootEntry.key))
                remainingEntries.add(entry);
            else if (!entry.equals(rootEntry))
                entryList.add(entry);
        }
        srcEntries.clear();
    }

    /**
     * Sélectionne l'entrée la plus courte dans un ensemble
     * @param entries
     * @return
     */
    private BlacklistEntry selectRootEntry(Set<BlacklistEntry> entries)
    {
        // Returns an entry whose key contains no other key of the set, which is not always the
        // shortest and depends on iteration order. An empty set gives null.
        if (0 == entries.size())
            return null;
        BlacklistEntry res = null;
        for (BlacklistEntry entry : entries)
        {
            if (null == res)
                res = entry;
            else if (res.key.contains(entry.key))
                res = entry;
        }
        return res;
    }
}
