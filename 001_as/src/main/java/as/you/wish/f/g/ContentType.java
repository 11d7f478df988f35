package as.you.wish.f.g;

/**
 * The type and subtype of a Content-Type header value; parameters such as the charset are
 * ignored. A missing or malformed value gives empty type and subtype.
 */
public class ContentType
{
    private String type = "";

    private String subtype = "";

    /**
     * @param value the header value, for example "text/html; charset=UTF-8", or null
     */
    public ContentType(String value)
    {
        if (value == null)
            return;
        int end = value.indexOf(';');
        String mime = (end < 0 ? value : value.substring(0, end)).trim().toLowerCase();
        int slash = mime.indexOf('/');
        if (slash < 0)
        {
            type = mime;
            return;
        }
        type = mime.substring(0, slash).trim();
        subtype = mime.substring(slash + 1).trim();
    }

    public boolean isHtml()
    {
        return (type.equals("text") && subtype.equals("html"))
            || (type.equals("application") && subtype.equals("xhtml+xml"));
    }

    public boolean isText()
    {
        return type.equals("text");
    }

    /**
     * @return the subtype, never null
     */
    public String getSubtype()
    {
        return subtype;
    }

    @Override
    public String toString()
    {
        return type + "/" + subtype;
    }
}
