/*
 * Builds fixed lookup tables once, when the class loads, each mapping a key to a colon-separated
 * list of file extensions. One table groups extensions under localized labels, with
 * platform-dependent entries; the others map MIME types, split by top-level type. Each builder
 * fills a fresh local map and returns it wrapped unmodifiable. The static fields are initialized
 * in declaration order, so the localized strings and the platform check must be usable during
 * class initialization.
 */
package as.you.wish.words;

import as.you.wish.localization.Strings;
import as.you.wish.common.util.NativeLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * MimeType's
 *
 */
public class MimeTypes {

	/**
	 * Keys are a one-letter prefix followed by a localized label, and values list extensions
	 * separated by colons; entries iterate in key order, a first through j.
	 */
	public static final Map<String, String> EXTENSION_GROUPS = buildExtensionGroups();

	/**
	 * Keys are MIME types and values are colon-separated extensions; being backed by a HashMap,
	 * the iteration order is unspecified.
	 */
	public static final Map<String, String> APPLICATION_TYPES = buildApplicationTypes();

	public static final Map<String, String> AUDIO_TYPES = buildAudioTypes();

	public static final Map<String, String> IMAGE_TYPES = buildImageTypes();

	public static final Map<String, String> MODEL_TYPES = buildModelTypes();

	public static final Map<String, String> TEXT_TYPES = buildTextTypes();

	public static final Map<String, String> VIDEO_TYPES = buildVideoTypes();

	public static final Map<String, String> MISC_TYPES = buildMiscTypes();

	private static Map<String, String> buildExtensionGroups() {

		// TreeMap sorts keys as strings, so the leading prefix letter decides the order whatever
		// the localized label says, for example "a..." before "e...".
		final Map<String, String> result = new TreeMap<String, String>();

		// Only the first three groups differ per platform: Win32, MacOS, and every other value
		// falling to the default branch.
		switch (NativeLoader.getOSType()) {
		case Win32:
			// An entry may itself contain a dot, as "exe.ashx" does; only the colon separates
			// entries.
			result.put("a" + Strings.getLocalized("ExtensionGroup.0"), "exe:exe.ashx");
			result.put("b" + Strings.getLocalized("ExtensionGroup.1"), "bat:cmd");
			result.put("c" + Strings.getLocalized("ExtensionGroup.7"), "msi:msp");
		break;
		case MacOS:
			result.put("a" + Strings.getLocalized("ExtensionGroup.0"), "app:appl:init:exe");
			result.put("b" + Strings.getLocalized("ExtensionGroup.1"), "command:applescript:scpt:sh");
			result.put("c" + Strings.getLocalized("ExtensionGroup.7"), "mpkg:pkg:dmg");
		break;
		default:
			result.put("a" + Strings.getLocalized("ExtensionGroup.0"), "bin");
			result.put("b" + Strings.getLocalized("ExtensionGroup.1"), "bash:csh:ksh:sh:tcsh:zsh");
			result.put("c" + Strings.getLocalized("ExtensionGroup.7"), "deb:rpm");
		break;
		}

		// Groups e through j are added the same way on every platform.
		result.put("e" + Strings.getLocalized("ExtensionGroup.3"), "js:jse:pl:vbe:vbs");

		result.put("f" + Strings.getLocalized("ExtensionGroup.4"), "7z:bz:bz2:gz:zip");

		result.put("g" + Strings.getLocalized("ExtensionGroup.5"), "ace:arj:cab:jar:lha:rar");

		result.put("h" + Strings.getLocalized("ExtensionGroup.6"),
				"gtar:tar:tar.bz2:tar.gz:taz:tbz:tbz2:tgz:ustar");

		// One extension can sit in more than one group: "img" is in both i and j, and on the
		// default platform "bin" is in both a and i.
		result.put("i" + Strings.getLocalized("ExtensionGroup.8"),
				"bin:ccd:cdi:cue:cso:daa:dvd:img:iso:isz:mdf:mds:ngr:sub");

		result.put("j" + Strings.getLocalized("ExtensionGroup.9"), "adf:dcf:dmf:dms:ima:imz:img:vfd");

		// Since result is a local map, the unmodifiable wrapper is the only reference that leaves,
		// and any put on it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildApplicationTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("application/SLA", "stl");
		result.put("application/STEP", "step");
		result.put("application/acad", "dwg");
		result.put("application/andrew-inset", "ez");
		result.put("application/clariscad", "ccad");
		result.put("application/drafting", "drw");
		result.put("application/dsptype", "tsp");
		result.put("application/dxf", "dxf");
		result.put("application/excel", "xls");
		result.put("application/i-deas", "unv");
		result.put("application/java-archive", "jar");
		result.put("application/mac-binhex40", "hqx");
		result.put("application/mac-compactpro", "cpt");
		result.put("application/vnd.ms-powerpoint", "pot:pps:ppt:ppz");
		result.put("application/msword", "doc");
		// The same dotted entry "exe.ashx" appears here as in the Win32 executable group.
		result.put("application/octet-stream", "bin:class:dms:exe:lha:lzh:exe.ashx");
		result.put("application/oda", "oda");
		result.put("application/ogg", "ogg:ogm");
		result.put("application/pdf", "pdf");
		result.put("application/pgp", "pgp");
		result.put("application/postscript", "ai:eps:ps");
		result.put("application/pro_eng", "prt");
		result.put("application/rtf", "rtf");
		result.put("application/set", "set");
		result.put("application/smil", "smi:smil");
		result.put("application/solids", "sol");
		result.put("application/vda", "vda");
		result.put("application/vnd.mif", "mif");
		result.put("application/vnd.ms-excel", "xlc:xll:xlm:xls:xlw");
		result.put("application/vnd.rim.cod", "cod");
		result.put("application/x-arj-compressed", "arj");
		result.put("application/x-bcpio", "bcpio");
		result.put("application/x-cdlink", "vcd");
		result.put("application/x-chess-pgn", "pgn");
		result.put("application/x-cpio", "cpio");
		result.put("application/x-csh", "csh");
		result.put("application/x-debian-package", "deb");
		result.put("application/x-director", "dcr:dir:dxr");
		result.put("application/x-dvi", "dvi");
		result.put("application/x-freelance", "pre");
		result.put("application/x-futuresplash", "spl");
		result.put("application/x-gtar", "gtar");
		result.put("application/x-gunzip", "gz");
		// An extension can be listed under several MIME types, as "gz" is here and under x-gunzip,
		// and "zip" under three keys further down.
		result.put("application/x-gzip", "gz");
		result.put("application/x-hdf", "hdf");
		result.put("application/x-ipix", "ipx");
		result.put("application/x-ipscript", "ips");
		result.put("application/x-javascript", "js");
		result.put("application/x-koan", "skd:skm:skp:skt");
		result.put("application/x-latex", "latex");
		result.put("application/x-lisp", "lsp");
		result.put("application/x-lotusscreencam", "scm");
		result.put("application/x-mif", "mif");
		result.put("application/x-msdos-program", "bat:com:exe");
		// The same key is put twice; a HashMap keeps the later value, so this entry ends as
		// "cdf:nc".
		result.put("application/x-netcdf", "cdf");
		result.put("application/x-netcdf", "cdf:nc");
		result.put("application/x-perl", "pl:pm");
		result.put("application/x-rar-compressed", "rar");
		result.put("application/x-sh", "sh");
		result.put("application/x-shar", "shar");
		result.put("application/x-shockwave-flash", "swf");
		result.put("application/x-stuffit", "sit");
		result.put("application/x-sv4cpio", "sv4cpio");
		result.put("application/x-sv4crc", "sv4crc");
		// "tar.gz" is kept as one entry, like the dotted entries in the extension groups.
		result.put("application/x-tar-gz", "tar.gz:tgz");
		result.put("application/x-tar", "tar");
		result.put("application/x-tcl", "tcl");
		result.put("application/x-tex", "tex");
		result.put("application/x-texinfo", "texi:texinfo");
		result.put("application/x-troff-man", "man");
		result.put("application/x-troff-me", "me");
		result.put("application/x-troff-ms", "ms");
		result.put("application/x-troff", "roff:t:tr");
		result.put("application/x-ustar", "ustar");
		result.put("application/x-wais-source", "src");
		result.put("application/x-zip-compressed", "zip");
		result.put("application/zip", "zip");

		// Returned wrapped unmodifiable, like every other table here.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildAudioTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("audio/TSP-audio", "tsi");
		result.put("audio/basic", "au:snd");
		result.put("audio/midi", "kar:mid:midi");
		result.put("audio/mpeg", "mp2:mp3:mpga");
		// "au" is shared with audio/basic above.
		result.put("audio/ulaw", "au");
		result.put("audio/x-aiff", "aif:aifc:aiff");
		result.put("audio/x-mpegurl", "m3u");
		result.put("audio/x-ms-wax", "wax");
		result.put("audio/x-ms-wma", "wma");
		// "rpm" also appears in the default-platform package group, so a shared extension does not
		// by itself tell which table it belongs to.
		result.put("audio/x-pn-realaudio-plugin", "rpm");
		result.put("audio/x-pn-realaudio", "ram:rm");
		result.put("audio/x-realaudio", "ra");
		result.put("audio/x-wav", "wav");

		// Wrapped unmodifiable before it is returned.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildImageTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("image/cmu-raster", "ras");
		result.put("image/gif", "gif");
		result.put("image/ief", "ief");
		result.put("image/jp2", "jp2");
		result.put("image/jpeg", "jpe:jpeg:jpg");
		result.put("image/jpm", "jpm");
		result.put("image/png", "png");
		result.put("image/tiff", "tif:tiff");
		// "ras" is listed under both cmu-raster keys.
		result.put("image/x-cmu-raster", "ras");
		result.put("image/x-portable-anymap", "pnm");
		result.put("image/x-portable-bitmap", "pbm");
		result.put("image/x-portable-graymap", "pgm");
		result.put("image/x-portable-pixmap", "ppm");
		result.put("image/x-rgb", "rgb");
		result.put("image/x-xbitmap", "xbm");
		result.put("image/x-xpixmap", "xpm");
		result.put("image/x-xwindowdump", "xwd");

		// Wrapped unmodifiable before it is returned.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildModelTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("model/iges", "iges:igs");
		result.put("model/mesh", "mesh:msh:silo");
		result.put("model/vrml", "vrml:wrl");

		// Wrapped unmodifiable before it is returned.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildTextTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("text/css", "css");
		result.put("text/html", "htm:html");
		// Single-letter entries such as "c", "f" and "h" are whole extensions, matched between
		// colons like any other.
		result.put("text/plain", "asc:c:cc:f90:f:h:hh:mv:txt");
		result.put("text/richtext", "rtx");
		result.put("text/rtf", "rtf");
		result.put("text/sgml", "sgm:sgml");
		result.put("text/tab-separated-values", "tsv");
		result.put("text/vnd.sun.j2me.app-descriptor", "jad");
		result.put("text/x-setext", "etx");
		result.put("text/xml", "xml");

		// Wrapped unmodifiable before it is returned.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildVideoTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		result.put("video/dl", "dl");
		result.put("video/fli", "fli");
		result.put("video/flv", "flv");
		result.put("video/gl", "gl");
		result.put("video/mp4", "mp4");
		// "mp2" is also listed under audio/mpeg, so it appears in two tables.
		result.put("video/mpeg", "mp2:mpe:mpeg:mpg");
		result.put("video/quicktime", "mov:qt");
		result.put("video/vnd.vivo", "viv:vivo");
		// "fli" is listed under both video/fli and video/x-fli.
		result.put("video/x-fli", "fli");
		result.put("video/x-ms-asf", "asf");
		result.put("video/x-ms-asx", "asx");
		result.put("video/x-ms-wmv", "wmv");
		result.put("video/x-ms-wmx", "wmx");
		result.put("video/x-ms-wvx", "wvx");
		result.put("video/x-msvideo", "avi");
		result.put("video/x-sgi-movie", "movie");

		// Wrapped unmodifiable before it is returned.
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, String> buildMiscTypes() {

		final Map<String, String> result = new HashMap<String, String>();

		// The next line puts the same key again, so this value is replaced and the entry ends as
		// "pdb:xyz".
		result.put("chemical/x-pdb", "pdb");
		result.put("chemical/x-pdb", "pdb:xyz");
		result.put("www/mime", "mime");
		result.put("x-conference/x-cooltalk", "ice");
		// "vrml" also appears under model/vrml, so it belongs to two tables.
		result.put("x-world/x-vrml", "vrm:vrml");

		// Wrapped unmodifiable before it is returned, like the other tables.
		return Collections.unmodifiableMap(result);
	}
}
