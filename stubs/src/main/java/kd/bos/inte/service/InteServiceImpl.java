// Stand-in for the host's language service: the enabled languages come from a setting.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.inte.api.EnabledLang;

public class InteServiceImpl {

    /**
     * System property listing the enabled language numbers, comma separated.
     */
    private static final String ENABLED_LANGS_PROPERTY = "kd.enabled.langs";

    private static final String DEFAULT_ENABLED_LANGS = "zh_CN,en_US";

    /**
     * Read at each call, in the order written; blanks and repeats are skipped.
     */
    public List<EnabledLang> getEnabledLang() {
        String setting = System.getProperty(ENABLED_LANGS_PROPERTY, DEFAULT_ENABLED_LANGS);
        Set<String> numbers = new LinkedHashSet<>();
        for (String number : setting.split(",")) {
            if (!number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        List<EnabledLang> enabledLangs = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            enabledLangs.add(new EnabledLang(number));
        }
        return enabledLangs;
    }
}
