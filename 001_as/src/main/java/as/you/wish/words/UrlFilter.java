package as.you.wish.words;

import as.you.wish.util.Logger;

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

public class UrlFilter {

	private final Set<String> urls = new HashSet<String>();

	public UrlFilter() {
		super();
	}

	public UrlFilter(String file) throws IOException {
		this(new File(file));
	}

	public UrlFilter(File file) throws IOException {
		FileInputStream fi = new FileInputStream(file);
		// The stream is closed in the finally block even when load throws.
		try {
			// load content
			int count = load(fi);
			if (Logger.isDebugEnabled())
				Logger.debug("Loaded " + count + " URLs");
		} finally {
			fi.close();
		}
	}

	public UrlFilter(InputStream input) throws IOException {
		this();
		load(input);
	}

	protected int load(InputStream input) throws IOException {
		// Lines are added as read and duplicates collapse in the set; the count returned is the
		// set's size, so earlier entries count too. Bytes are decoded with the platform default
		// charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(input));
		String line;
		while ((line = br.readLine()) != null)
			add(line);
		return urls.size();
	}

	public boolean add(String url) {
		return urls.add(url);
	}

	public void clear() {
		urls.clear();
	}

	public boolean contains(String url) {
		return urls != null && urls.contains(url);
	}

	public Set<String> getUrls() {
		return urls;
	}

	public boolean matches(URI uri) {

		if (null == uri)
			return false;

		String uriStr = uri.toString();
		int wwwPos = -1;
		if (uri.getHost() != null && uri.getHost().startsWith("www."))
			wwwPos = uriStr.indexOf("//") + 2 + (uri.getRawUserInfo() != null ? uri.getRawUserInfo().length() + 1 : 0);
		else if (uri.getScheme() == null && uriStr.startsWith("www."))
			wwwPos = 0;
		if (wwwPos != -1) {
			uriStr = uriStr.substring(0, wwwPos) + uriStr.substring(wwwPos + 4);
			uri = URI.create(uriStr);
		}

		// test for +host+path
		if (matchesHostAndPath(uri))
			return true;

		// test for all parent paths +host+parent1path
		if (matchesParentPaths(uri))
			return true;

		// test for host
		if (matchesHost(uri))
			return true;

		// test for all parent domains host(1..n)
		if (matchesParentDomains(uri))
			return true;

		return false;
	}

	private boolean matchesHostAndPath(URI uri) {
		String urlWildcard = "";
		if (uri.getHost() != null)
			urlWildcard += uri.getHost();
		if (uri.getPath() != null)
			urlWildcard += uri.getPath();
		if (contains(urlWildcard))
			return true;
		if (uri.getQuery() != null) {
			urlWildcard += "?" + uri.getQuery();
			if (contains(urlWildcard))
				return true;
		}
		return false;
	}

	private boolean matchesParentPaths(URI uri) {
		if (uri.getPath() == null)
			return false;
		String host = uri.getHost();
		String path = uri.getPath();
		List<String> parents = new ArrayList<String>();
		String parentUri = host != null ? host + path : path;
		if (!parentUri.endsWith("/"))
			parentUri += "/";
		// Host "a.com" with path "/b/c" collects "a.com/b/c/", "a.com/b/c", "a.com/b/", "a.com/b",
		// "a.com/" and "a.com".
		int slash = parentUri.lastIndexOf('/');
		while (slash > 0) {
			parentUri = parentUri.substring(0, slash + 1);
			parents.add(parentUri);
			parentUri = parentUri.substring(0, slash);
			parents.add(parentUri);
			slash = parentUri.lastIndexOf('/');
		}
		for (String u : parents)
			if (contains(u))
				return true;
		return false;
	}

	private boolean matchesParentDomains(URI uri) {
		String host = uri.getHost();
		List<String> parents = new ArrayList<String>();
		if (host == null && uri.getPath() != null) {
			// host == null but path contains domain entry maybe
			int slash = uri.getPath().indexOf('/');
			if (slash > 0)
				host = uri.getPath().substring(0, slash);
		}
		if (host != null) {
			// Host "a.b.c.com" yields "b.c.com", "c.com" and "com"; the last, the top-level part,
			// is dropped before testing.
			int end = host.indexOf('.');
			while (end > 0) {
				host = host.substring(end + 1);
				parents.add(host);
				end = host.indexOf('.');
			}
			if (parents.size() > 0)
				parents.remove(parents.size() - 1);
		}
		for (String u : parents)
			if (contains(u))
				return true;
		return false;
	}

	private boolean matchesHost(URI uri) {
		return uri.getHost() != null && contains(uri.getHost());
	}

	@Override
	public String toString() {
		int i = 0;
		StringBuffer s = new StringBuffer("[");
		for (String n : urls) {
			i++;
			s.append(n);
			if (i < urls.size())
				s.append(", ");
		}
		return s.append("]").toString().toLowerCase().trim();
	}

	public boolean isEmpty() {
		return urls.isEmpty();
	}

	public int size() {
		return urls.size();
	}

}
