// Stand-in for the host platform: error with a code, a description, attributes and nested errors, in XML form.
package com.pelmevel.yfc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class YFCException extends RuntimeException {
    private static Properties descriptions;

    private String errorCode;
    private String errorDescription;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<YFCErrorDetails> errors = new ArrayList<YFCErrorDetails>();

    public YFCException() {
        this("", (String) null);
    }

    public YFCException(String errorCode) {
        this(errorCode, (String) null);
    }

    public YFCException(String errorCode, String errorDescription) {
        super(errorCode);
        this.errorCode = errorCode == null ? "" : errorCode;
        this.errorDescription = errorDescription != null ? errorDescription : describe(this.errorCode);
    }

    public YFCException(Throwable cause) {
        this(cause, cause instanceof YFCException ? ((YFCException) cause).getErrorCode() : "");
        if (!(cause instanceof YFCException) && cause != null) {
            this.errorDescription = String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
    }

    public YFCException(Throwable cause, String errorCode) {
        this(cause, errorCode, null);
    }

    public YFCException(Throwable cause, String errorCode, String errorDescription) {
        super(errorCode, cause);
        this.errorCode = errorCode == null ? "" : errorCode;
        if (errorDescription != null) {
            this.errorDescription = errorDescription;
        } else if (cause instanceof YFCException && this.errorCode.equals(((YFCException) cause).getErrorCode())) {
            this.errorDescription = ((YFCException) cause).getErrorDescription();
        } else {
            this.errorDescription = describe(this.errorCode);
        }
    }

    public YFCException(Throwable cause, String errorCode, String errorDescription, Map<String, ?> attributes,
            YFCLocale locale) {
        this(cause, errorCode, errorDescription);
        setAttributes(attributes);
    }

    /** Description of an error code from the optional classpath resource /errors.properties, else empty. */
    static synchronized String describe(String code) {
        if (code == null || code.length() == 0) {
            return "";
        }
        if (descriptions == null) {
            descriptions = new Properties();
            try (InputStream in = YFCException.class.getResourceAsStream("/errors.properties")) {
                if (in != null) {
                    descriptions.load(in);
                }
            } catch (IOException e) {
                // no descriptions
            }
        }
        return descriptions.getProperty(code, "");
    }

    public static void throwException(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        throw new YFCException(t);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public YFCException setAttribute(String name, String value) {
        attributes.put(name, value == null ? "" : value);
        return this;
    }

    public YFCException setAttribute(String name, Object value) {
        return setAttribute(name, value == null ? null : String.valueOf(value));
    }

    public void setAttributes(Map<?, ?> map) {
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                setAttribute(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public YFCException addError(YFCErrorDetails error) {
        errors.add(error);
        return this;
    }

    public List<YFCErrorDetails> getErrors() {
        return errors;
    }

    /** Code of the last error added, else this error's code, else the code of a nested YFCException cause. */
    public String getLastErrorCode() {
        if (!errors.isEmpty()) {
            return errors.get(errors.size() - 1).getErrorCode();
        }
        if ((errorCode == null || errorCode.length() == 0) && getCause() instanceof YFCException) {
            return ((YFCException) getCause()).getLastErrorCode();
        }
        return errorCode;
    }

    @Override
    public String getMessage() {
        if (errorDescription != null && errorDescription.length() > 0) {
            return (errorCode == null || errorCode.length() == 0) ? errorDescription : errorCode + ": " + errorDescription;
        }
        return errorCode;
    }

    static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(escape(value == null ? "" : value)).append('"');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    void appendErrors(StringBuilder sb) {
        sb.append("<Error");
        attr(sb, "ErrorCode", errorCode);
        attr(sb, "ErrorDescription", errorDescription);
        sb.append('>');
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append("<Attribute");
            attr(sb, "Name", e.getKey());
            attr(sb, "Value", e.getValue());
            sb.append("/>");
        }
        Throwable c = getCause();
        if (c != null && !(c instanceof YFCException)) {
            sb.append("<Stack>").append(escape(c.toString())).append("</Stack>");
        }
        sb.append("</Error>");
        for (YFCErrorDetails d : errors) {
            d.appendXML(sb);
        }
        if (c instanceof YFCException) {
            ((YFCException) c).appendErrors(sb);
        }
    }

    /** The error as XML: {@code <Errors><Error ErrorCode=".." ErrorDescription=".."><Attribute Name=".." Value=".."/></Error></Errors>}. */
    public String getXMLErrorBuf() {
        StringBuilder sb = new StringBuilder("<Errors>");
        appendErrors(sb);
        sb.append("</Errors>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return getXMLErrorBuf();
    }
}
