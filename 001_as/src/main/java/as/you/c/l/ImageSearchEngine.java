/*
 * Turns the URI of an image results page from one of six search engines into a URI for that
 * engine's ordinary search with the same terms, then fetches it. search chains the steps:
 * detectEngine classifies the page by host and by path or query, buildSearchUri dispatches to a
 * per-engine builder, and fetch loads the result. Each builder splits the raw query with
 * parseQuery, copies or rewrites a chosen subset of parameters, and joins them back with
 * encodeQuery. The only instance state is the string passed to the loader as a cookie; the URI
 * helpers are static.
 */
package as.you.c.l;

import as.you.app.loader.ContentResult;
import as.you.app.loader.ResourceLoader;
import as.you.wish.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * {@link ImageSearchEngine} knows how to rewrite an image url into a search engine url,
 * then fetch it.
 *
 */
public class ImageSearchEngine {
	/**
	 * Engine codes returned by detectEngine and accepted by buildSearchUri; ENGINE_NONE means no
	 * match and is rejected by buildSearchUri.
	 */
	public static final int ENGINE_NONE = 0;
	public static final int ENGINE_MSN = 1;
	public static final int ENGINE_LYCOS = 2;
	public static final int ENGINE_YAHOO = 3;
	public static final int ENGINE_GOOGLE = 4;
	public static final int ENGINE_ALTAVISTA = 5;
	public static final int ENGINE_EXALEAD = 6;
	/**
	 * Held per instance and sent as the cookie on every fetch; none of the URI builders read it.
	 */
	private String query;

	/** Gets the value handed to the loader on fetch. */
	public String getQuery() {
		return query;
	}

	/** Sets the value handed to the loader on fetch. */
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Search images for the given URI.
	 */
	public ContentResult search(URI uri) {
		// Stays null when the page is not recognised, when the builder could not form a URI, or
		// when fetch fails.
		ContentResult result = null;
		int engine = detectEngine(uri);
		if (engine != ENGINE_NONE) {
			URI searchUri = buildSearchUri(uri, engine);
			if (searchUri != null) result = fetch(searchUri);
		}
		return result;
	}

	/**
	 * Loads the URI with the stored cookie; an IOException from creating the loader or loading is
	 * logged, and null is returned instead of thrown.
	 */
	public ContentResult fetch(URI uri) {
		ContentResult result = null;
		try {
			ResourceLoader loader = new ResourceLoader(uri);
			loader.setCookie(getQuery());
			result = loader.load();
		} catch (IOException e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Detect the image search engine of the given URI.
	 * @param uri the uri of the search results page
	 */
	public static int detectEngine(URI uri) {
		String host = null;
		String path = null;
		String query = null;
		int engine = ENGINE_NONE;
		// A host match alone is not enough: OK is set only when the path or query also marks an
		// image search, and without it ENGINE_NONE is returned.
		boolean OK = false;
		if (uri != null) host = uri.getHost();
		if (host != null) {
			if (host.indexOf("google.") != -1) {
				path = uri.getPath();
				if (path != null && path.endsWith("/images")) OK = true;
				engine = ENGINE_GOOGLE;
			} else if (host.indexOf("exalead.") != -1) {
				query = uri.getRawQuery();
				if (query != null && query.indexOf("action=imageSearch") != -1) {
					engine = ENGINE_EXALEAD;
					OK = true;
				}
			} else if (host.indexOf("search.msn.") != -1) {
				path = uri.getPath();
				if (path != null && path.startsWith("/images/")) {
					OK = true;
					engine = ENGINE_MSN;
				}
			} else if (host.indexOf(".altavista.com") != -1) {
				path = uri.getPath();
				if (path != null && path.startsWith("/image/")) {
					OK = true;
					engine = ENGINE_ALTAVISTA;
				}
			} else if (host.indexOf(".search.yahoo.") != -1) {
				path = uri.getPath();
				// Only the path suffix is checked, so both /images and /search/images match.
				if (path != null && path.endsWith("images")) {
					OK = true;
					engine = ENGINE_YAHOO;
				}
			} else if (host.indexOf(".lycos.") != -1) {
				query = uri.getRawQuery();
				if (query != null &&
					(query.indexOf("cat=image") != -1 || query.indexOf("cat=simage") != -1)) {
					OK = true;
					engine = ENGINE_LYCOS;
				}
			}
		}
		return OK ? engine : ENGINE_NONE;
	}

	/**
	 * Build a URI that will search for an image.
	 * @param uri the uri of the image
	 * @param engine the search engine the image was fetched from
	 * @return a URI to query a search engine for images
	 */
	public static URI buildSearchUri(URI uri, int engine) {
		URI result;
		// A null URI is rejected before dispatch, and any code without a builder, ENGINE_NONE
		// included, falls to the default and throws; a builder that cannot form a URI returns null
		// instead.
		if (uri == null) throw new IllegalArgumentException("image URI must not be null");
		switch (engine) {
		case ENGINE_GOOGLE:
			result = googleUri(uri);
			break;
		case ENGINE_EXALEAD:
			result = exaleadUri(uri);
			break;
		case ENGINE_MSN:
			result = msnUri(uri);
			break;
		case ENGINE_ALTAVISTA:
			result = altavistaUri(uri);
			break;
		case ENGINE_YAHOO:
			result = yahooUri(uri);
			break;
		case ENGINE_LYCOS:
			result = lycosUri(uri);
			break;
		default:
			throw new IllegalArgumentException("Invalid search engine");
		}
		return result;
	}

	/**
	 * Splits on '&' and each piece at its first '=', so "q=a%20b&safe&x=1=2" gives {q=a%20b,
	 * x=1=2}; pieces without '=' are dropped, values stay encoded, and a repeated key keeps its
	 * last value.
	 */
	private static Map<String, String> parseQuery(String str) {
		Map pairs = new HashMap();
		StringTokenizer st = new StringTokenizer(str, "&");
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			try {
				int idx = s.indexOf('=');
				if (idx != -1) pairs.put(s.substring(0, idx), s.substring(idx + 1));
			} catch (IndexOutOfBoundsException e) {
				if (Logger.isDebugEnabled()) Logger.warning("Invalid query string " + s);
			}
		}
		return pairs;
	}

	/**
	 * Pairs come out in HashMap order, so parameter order is not stable. Values are joined as
	 * given, still encoded as they came from the raw query.
	 */
	private static String encodeQuery(Map<String, String> pairs) {
		StringBuffer buff = new StringBuffer();
		for (Iterator it = pairs.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String val = (String) pairs.get(key);
			if (buff.length() > 0) buff.append('&');
			buff.append(key);
			buff.append('=');
			buff.append(val);
		}
		return buff.toString();
	}

	private static URI msnUri(URI uri) {
		Map pairs = parseQuery(uri.getRawQuery());
		Map newpairs = new HashMap();
		URI imageUri = null;
		String s;
		if ((s = (String) pairs.get("q")) != null) newpairs.put("q", s);
		// With no q the joined string is empty, so the URI ends in a bare '?'; the scheme is http
		// and port 80 is written explicitly.
		s = encodeQuery(newpairs);
		try {
			imageUri = new URI("http://" + uri.getHost() + ":80/results.aspx?" + s);
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}

	/**
	 * Keeps the original path but rebuilds the query from a fixed list of parameters copied as
	 * they are, except that tab and cat, when present, get the values web and loc, so cat=image
	 * becomes cat=loc.
	 */
	private static URI lycosUri(URI uri) {
		Map pairs = parseQuery(uri.getRawQuery());
		Map newpairs = new HashMap();
		URI imageUri = null;
		String s;
		if ((s = (String) pairs.get("query")) != null) newpairs.put("query", s);
		if ((s = (String) pairs.get("loc")) != null) newpairs.put("loc", s);
		if ((s = (String) pairs.get("adf")) != null) newpairs.put("adf", s);
		if ((s = (String) pairs.get("family")) != null) newpairs.put("family", s);
		if ((s = (String) pairs.get("tab")) != null) {
			newpairs.put("tab", "web");
		}
		if ((s = (String) pairs.get("cat")) != null) {
			newpairs.put("cat", "loc");
		}
		if ((s = (String) pairs.get("o_domain")) != null) newpairs.put("o_domain", s);
		if ((s = (String) pairs.get("matchmode")) != null) newpairs.put("matchmode", s);
		if ((s = (String) pairs.get("SITE")) != null) newpairs.put("SITE", s);
		s = encodeQuery(newpairs);
		try {
			imageUri = new URI("http://" + uri.getHost() + ":80" + uri.getRawPath() + "?" + s);
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}

	private static URI yahooUri(URI uri) {
		String defaultHost = "search.yahoo.com";
		String host;
		if ((host = uri.getHost()) != null) {
			// The first host label is kept unless it starts with images:
			// uk.images.search.yahoo.com becomes uk.search.yahoo.com, while
			// images.search.yahoo.com, or a host with no dot, falls back to search.yahoo.com.
			if (!host.startsWith("images")) {
				int idx = host.indexOf(".");
				if (idx > 0) defaultHost = host.substring(0, idx) + "." + defaultHost;
			}
		}
		Map pairs = parseQuery(uri.getRawQuery());
		Map newpairs = new HashMap();
		URI imageUri = null;
		String s;
		// The p terms take priority; va, ve, vp and vo are copied only when p is absent, while the
		// four fields after this block are copied in both cases.
		if ((s = (String) pairs.get("p")) != null) {
			newpairs.put("p", s);
		} else {
			if ((s = (String) pairs.get("va")) != null) newpairs.put("va", s);
			if ((s = (String) pairs.get("ve")) != null) newpairs.put("ve", s);
			if ((s = (String) pairs.get("vp")) != null) newpairs.put("vp", s);
			if ((s = (String) pairs.get("vo")) != null) newpairs.put("vo", s);
		}
		if ((s = (String) pairs.get("ei")) != null) newpairs.put("ei", s);
		if ((s = (String) pairs.get("fr")) != null) newpairs.put("fr", s);
		if ((s = (String) pairs.get("vst")) != null) newpairs.put("vst", s);
		if ((s = (String) pairs.get("vm")) != null) newpairs.put("vm", s);
		s = encodeQuery(newpairs);
		try {
			imageUri = new URI("http://" + defaultHost + ":80/search?" + s);
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}

	private static URI googleUri(URI uri) {
		String defaultHost = "www.google.com";
		String host;
		if ((host = uri.getHost()) != null) {
			int p = host.indexOf("google.");
			if (p >= 0 && p + 7 < host.length()) defaultHost = "www.google." + host.substring(p + 7);
		}
		Map pairs = parseQuery(uri.getRawQuery());
		Map newpairs = new HashMap();
		URI imageUri = null;
		String s;
		// A plain q wins; otherwise the as_ term fields are copied, while hl, lr, as_sitesearch
		// and safe are copied in both cases.
		if ((s = (String) pairs.get("q")) != null) {
			newpairs.put("q", s);
		} else {
			if ((s = (String) pairs.get("as_q")) != null) newpairs.put("as_q", s);
			if ((s = (String) pairs.get("as_eq")) != null) newpairs.put("as_eq", s);
			if ((s = (String) pairs.get("as_epq")) != null) newpairs.put("as_epq", s);
			if ((s = (String) pairs.get("as_oq")) != null) newpairs.put("as_oq", s);
		}
		if ((s = (String) pairs.get("hl")) != null) {
			newpairs.put("hl", s);
		}
		if ((s = (String) pairs.get("lr")) != null) {
			newpairs.put("lr", s);
		}
		if ((s = (String) pairs.get("as_sitesearch")) != null) newpairs.put("as_sitesearch", s);
		if ((s = (String) pairs.get("safe")) != null) {
			newpairs.put("safe", s);
		}
		s = encodeQuery(newpairs);
		try {
			imageUri = new URI("http://" + defaultHost + ":80/search?" + s);
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}

	/**
	 * Ignores the incoming host and path: the result targets the fixed host with action=search and
	 * the original q, and unlike the other builders names no port.
	 */
	private static URI exaleadUri(URI uri) {
		String defaultHost = "www.exalead.fr";
		Map pairs = parseQuery(uri.getRawQuery());
		Map newpairs = new HashMap();
		URI imageUri = null;
		String s;
		newpairs.put("action", "search");
		if ((s = (String) pairs.get("q")) != null) newpairs.put("q", s);
		s = encodeQuery(newpairs);
		try {
			imageUri = new URI("http://" + defaultHost + "/search?" + s);
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}

	/**
	 * Keeps the host and the whole raw query unchanged and only swaps the path for /web/results;
	 * with no query, no '?' is added.
	 */
	private static URI altavistaUri(URI uri) {
		URI imageUri = null;
		try {
			imageUri = new URI("http://" + uri.getHost() + ":80/web/results"
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
		} catch (URISyntaxException e) {
			Logger.warning("Unable to create URI");
		}
		return imageUri;
	}
}
