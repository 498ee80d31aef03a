/*
 * Keeps a fixed table of thirty language names and codes, filled once in the static block, and
 * answers lookups against it. findLanguage maps a code to an entry, while the two list getters
 * return new lists built from the table in insertion order.
 */
package com.jalriro.common.util;

import java.util.LinkedList;
import java.util.List;

public class LanguageUtil {
    static public class Language {
        public String name;
        public String code;
        public Language(String name, String code) {
            this.name=name;
            this.code=code;
        }
    }

    /**
     * Entry order decides which entry wins in findLanguage's loose pass, and it sets the order of
     * both getters.
     */
    static private List<Language> languages=new LinkedList<>();

    static {
        languages.add(new Language("Arabic","ar"));
        languages.add(new Language("Chinese","zh"));
        languages.add(new Language("Danish","da"));
        languages.add(new Language("English","en"));
        languages.add(new Language("Filipino","en-PH"));
        languages.add(new Language("Finnish","fi"));
        languages.add(new Language("French","fr"));
        languages.add(new Language("German","de"));
        languages.add(new Language("Greek","el"));
        languages.add(new Language("Hindi","hi"));
        languages.add(new Language("Indonesian","id"));
        languages.add(new Language("Irish","ga"));
        languages.add(new Language("Italian","it"));
        languages.add(new Language("Japanese","ja"));
        languages.add(new Language("Korean","ko"));
        languages.add(new Language("Latin","la"));
        languages.add(new Language("Malay","ms"));
        languages.add(new Language("Norwegian","nb"));
        languages.add(new Language("Polish","pl"));
        languages.add(new Language("Portuguese","pt"));
        languages.add(new Language("Romanian","ro"));
        languages.add(new Language("Russian","ru"));
        languages.add(new Language("Serbian","sr"));
        languages.add(new Language("Slovak","sk"));
        languages.add(new Language("Spanish","es"));
        languages.add(new Language("Swedish","sv"));
        languages.add(new Language("Thai","th"));
        languages.add(new Language("Turkish","tr"));
        languages.add(new Language("Ukrainian","uk"));
        languages.add(new Language("Vietnamese","vi"));
    }

    /**
     * Tries an exact code match first, then returns the first entry, in table order, whose code
     * occurs anywhere in the given string; null if neither pass matches. For example, "en-PH"
     * matches Filipino exactly, "en-US" has no exact match and yields English in the second pass,
     * and "zh-CN" yields Chinese. code must not be null, since the second pass calls contains on
     * it.
     */
    static public Language findLanguage(String code) {
        for(Language language:languages) {
            if(language.code.equals(code)) {
                return language;
            }
        }

        for(Language language:languages) {
            if(code.contains(language.code)) {
                return language;
            }
        }

        return null;
    }

    /**
     * Names come in table order, so an index in this list matches the same index in getLanguages.
     */
    static public List<String> getLanguageNames() {
        List<String> names=new LinkedList<>();
        languages.forEach(language -> names.add(language.name));
        return names;
    }

    /**
     * The table, in order.
     */
    static public List<Language> getLanguages() {
        // A copy, so adding or removing entries in the result leaves the table unchanged; the
        // Language objects themselves are shared.
        return new LinkedList<>(languages);
    }
}
