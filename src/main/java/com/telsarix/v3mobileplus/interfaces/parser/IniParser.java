/*
 * Reads an ini stream into mSections, a map from section to key to value, which getProperty looks
 * up afterwards. Repeated load calls accumulate into the same map, and names are matched
 * case-sensitively.
 */
package com.telsarix.v3mobileplus.interfaces.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * ini 파일 파서: [Section] 아래의 key=value 를 읽는다. ';' 또는 '#' 로 시작하는 줄은 주석이다.
 */
public class IniParser {
    private final Map<String, Map<String, String>> mSections = new HashMap<>();

    public void load(InputStream _inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream, "UTF-8"));
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            // A header naming a section seen before reopens that same map, so repeated sections
            // merge; other lines count only after some header, and only when '=' comes after the
            // first character.
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = mSections.get(name);
                if (section == null) {
                    section = new HashMap<>();
                    mSections.put(name, section);
                }
            } else if (section != null && line.indexOf('=') > 0) {
                // The split is at the first '=', so "a=b=c" stores key "a" with value "b=c"; a
                // repeated key keeps its last value.
                int index = line.indexOf('=');
                section.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
    }

    /**
     * @return 값, 섹션이나 키가 없으면 null
     */
    public String getProperty(String _section, String _key) {
        Map<String, String> section = mSections.get(_section);
        return section == null ? null : section.get(_key);
    }
}
