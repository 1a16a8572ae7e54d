// Stand-in for the host's multi-language text: language number -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    /**
     * "GLang" asks for the text in the current language.
     */
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String get(Object lang) {
        if (GLANG.equals(lang) && !containsKey(GLANG)) {
            return getLocaleValue();
        }
        return super.get(lang);
    }

    @Override
    public String getLocaleValue() {
        String value = super.get(RequestContext.get().getLang());
        if (value == null) {
            value = super.get("zh_CN");
        }
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    public static LocaleString copyOf(Map<String, String> values) {
        LocaleString localeString = new OrmLocaleValue();
        if (values != null) {
            localeString.putAll(values);
        }
        return localeString;
    }
}
