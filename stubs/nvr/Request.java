// Stand-in for the NVR device: one command it received (command id and XML body).
package nvr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Request {
    public final int cmd;
    public final String xml;

    public Request(int cmd, String xml) {
        this.cmd = cmd;
        this.xml = xml;
    }

    /** Text of element {@code <name>}, else value of attribute {@code name="..."}; null if absent. */
    public String value(String name) {
        String q = Pattern.quote(name);
        Matcher m = Pattern.compile("<" + q + "(?:\\s[^>]*)?>([^<]*)</" + q + "\\s*>").matcher(xml);
        if (m.find()) return unescape(m.group(1).trim());
        m = Pattern.compile("\\s" + q + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    /** Name of the root element, e.g. ExCtlPtzMoveReq. */
    public String root() {
        Matcher m = Pattern.compile("<([A-Za-z_][\\w.-]*)").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
