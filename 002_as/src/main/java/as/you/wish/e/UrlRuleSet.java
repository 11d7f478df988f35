package as.you.wish.e;

import as.you.wish.f.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Set of URL rules, matched exactly against a URL's host, path, parent paths
 * and parent domains.
 */
public class UrlRuleSet {

    /**
     * Rules match only as whole strings through String.equals, so case and trailing slashes count.
     */
    private final Set<String> rules = new HashSet<String>();

    public UrlRuleSet() {

    }

    /**
     * Loads rules from the given file.
     *
     * @param fileName path to list file
     * @throws FileNotFoundException given fileName doesn't point to file
     * @throws IOException failure parsing list source
     */
    public UrlRuleSet(String fileName)
            throws IOException {

        this(new File(fileName));
    }

    public UrlRuleSet(File file) throws IOException {
        // This constructor opens the stream and always closes it.
        FileInputStream stream = new FileInputStream(file);
        try {
            int urls = loadRules(stream);
            if (Log.isEnabled()) {
                Log.log("Loaded " + urls + " URLs");
            }
        } finally {
            stream.close();
        }
    }

    /** Loads dumped set of rules. */
    public UrlRuleSet(InputStream changeFile) throws IOException {
        // The caller keeps changeFile; it is read to the end but not closed.
        loadRules(changeFile);
    }

    /**
     * Reads input stream as text in the default charset, loading rules from each line.
     *
     * @param inputStream source of rules, one per line
     * @return count of rules held after loading
     * @throws IOException
     */
    protected int loadRules(InputStream inputStream)
            throws IOException {

        // Uses the platform default charset. Lines are added as-is, untrimmed, and duplicates
        // collapse. The result is the set size after loading, not the count of lines read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while (null != (line = reader.readLine())) {
            addRule(line);
        }

        return rules.size();
    }

    public boolean addRule(String line) {
        return rules.add(line);
    }

    public void clear() {
        rules.clear();
    }

    /**
     * Returns whether the given expression matches the rules in this set.
     *
     * @param expression matcher expression to test
     * @return true if expression is a match for one of the listed rules
     */
    public boolean containsRule(String expression) {
        return !(rules == null) && rules.contains(expression);
    }

    /**
     * The live set; changes to it change matching.
     */
    public Set<String> getRules() {
        return rules;
    }

    /**
     * Returns whether the given URI matches one of the listed rules.
     *
     * @param fullURL Full URL to match
     * @return true if the URL is a match for one of the listed rules
     */
    public boolean matches(URI fullURL) {

        // A null URL matches nothing. The checks then run from most to least specific: host with
        // path and query, parent paths, bare host, parent domains.
        if (null == fullURL) {
            return false;
        }

        String urlStr = fullURL.toString();
        final String hostStr = fullURL.getHost();
        int indexWww = -1;
        if (hostStr != null && hostStr.startsWith("www.")) {
            indexWww = urlStr.indexOf("//") + 3 + fullURL.getRawAuthority().lastIndexOf('@');
        } else if (hostStr == null && !fullURL.isAbsolute() && urlStr.startsWith("www.")) {
            indexWww = 0;
        }
        if (indexWww != -1) {
            String lhs = urlStr.substring(0, indexWww);
            fullURL = URI.create(lhs + urlStr.substring(indexWww + 4));
        }

        // Match entire path
        if (matchesHostAndPath(fullURL)) {
            return true;
        }

        if (matchesParentPaths(fullURL)) {
            return true;
        }

        if (matchesHost(fullURL)) {
            return true;
        }

        if (matchesParentDomains(fullURL)) {
            return true;
        }

        return false;
    }

    private boolean matchesHostAndPath(URI url) {
        // Tries host plus path, then the same with the query. Example: host example.com, path /a,
        // query x=1 gives example.com/a, then example.com/a?x=1.
        String test = "";
        if (url.getHost() != null) {
            test += url.getHost();
        }
        if (url.getPath() != null) {
            test += url.getPath();
        }
        if (containsRule(test)) {
            return true;
        }
        if (url.getQuery() != null) {
            test += "?" + url.getQuery();
        }
        return containsRule(test);
    }

    private boolean matchesParentPaths(URI url) {
        if (url.getPath() == null) {
            return false;
        }
        String host = url.getHost();
        String path = url.getPath();
        List<String> parentPaths = new ArrayList<String>();
        if (host != null) {
            path = host + path;
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        // Example: example.com/a/b yields example.com/a/b/, example.com/a/b, example.com/a/,
        // example.com/a, example.com/, example.com. A slash at index 0 stops the loop, so a lone
        // leading "/" is never tried.
        int next = path.lastIndexOf('/');
        while (next > 0) {
            String parent = path.substring(0, next + 1);
            parentPaths.add(parent);
            path = parent.substring(0, next);
            parentPaths.add(path);
            next = path.lastIndexOf('/');
        }
        for (String parentPath : parentPaths) {
            if (containsRule(parentPath)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesParentDomains(URI url) {
        String host = url.getHost();
        List<String> parentDomains = new ArrayList<String>();
        // With no host, the first path segment stands in when the path does not start with '/',
        // e.g. a scheme-less "example.com/x" gives example.com.
        if (host == null && url.getPath() != null) {
            int indexOf = url.getPath().indexOf('/');
            if (indexOf > 0) {
                host = url.getPath().substring(0, indexOf);
            }
        }
        if (host != null) {
            // Example: a.b.example.com yields b.example.com, example.com and com, and com is then
            // dropped. The full host is left to matchesHost.
            int indexOf = host.indexOf('.');
            while (indexOf > 0) {
                host = host.substring(indexOf + 1);
                parentDomains.add(host);
                indexOf = host.indexOf('.');
            }
            // Drop the last entry, the top-level domain alone.
            if (parentDomains.size() > 0) {
                parentDomains.remove(parentDomains.size() - 1);
            }
        }
        for (String parentDomain : parentDomains) {
            if (containsRule(parentDomain)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesHost(URI url) {
        return (url.getHost() != null) && containsRule(url.getHost());
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("[");
        int count = 0;
        for (String rule : rules) {
            count++;
            buffer.append(rule);
            if (count < rules.size()) {
                buffer.append(", ");
            }
        }
        // Lowercasing and trimming change only this text, not the rules. Set order is unspecified.
        return buffer.append("]").toString().toLowerCase().trim();
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }

    public int size() {
        return rules.size();
    }
}
